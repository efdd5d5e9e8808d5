/*
 * Formats a float to a fixed number of decimals using Locale.US, so the decimal separator stays a
 * dot whatever the device locale.
 */
package rfid.utils;

import java.util.Locale;

public class FormatUtil {

    /** e.g. formatFloat(2, 49.9f) gives "49.90" */
    public static String formatFloat(int decimals, float value) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }
}
