/*
 * Checked exception with only a message; ProcessErrorCode builds it from context and result.
 */
package com.zebra.rfid.api3;

public class InvalidUsageException extends Exception {

    public InvalidUsageException(String message) {
        super(message);
    }
}
