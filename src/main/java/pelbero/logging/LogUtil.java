package pelbero.logging;

import android.util.Log;

/**
 * formats a message and writes it to the android log
 */
public class LogUtil {

    public static void log(String tag, String format, Object... args) {
        // args fill format as with String.format, and the text goes out at debug level.
        Log.d(tag, String.format(format, args));
    }
}
