/*
 * Logging interface; getLogger adapts a java.util.logging Logger, passing each level and message
 * to its log method.
 */
package com.zebra.rfid.api3;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface IRFIDLogger {

    void log(Level level, String message);

    static IRFIDLogger getLogger(String name) {
        Logger logger = Logger.getLogger(name);
        return logger::log;
    }
}
