/*
 * Writes debug and error messages to android.util.Log under one fixed tag.
 */
package rfid.logging;

import android.util.Log;

public class Logger {

    private static final String TAG = "rfid";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
