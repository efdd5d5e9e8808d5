/*
 * Forwards debug, info and error messages, each with a tag the caller chooses, to the matching
 * android.util.Log level.
 */
package rfid.logging;

import android.util.Log;

public class Log2 {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
