package rfid.utils;

/**
 * Hex and text conversions of the byte values that the readers pass as chars (0..255).
 */
public class ByteUtil {

    public static final String TAG_PREFIX = "RFID_";
    public static final boolean DEBUG = false;

    /**
     * Each pair of hex digits becomes one char; spaces are ignored and an odd length gets a
     * trailing "0".
     */
    public static char[] hexToChars(String hex) {
        String s = hex.replace(" ", "");
        // e.g. "ABC" becomes "ABC0", giving 0xAB, 0xC0: the odd digit ends up as a high nibble.
        if (s.length() % 2 == 1) {
            s = s + "0";
        }
        char[] out = new char[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A non-hex pair makes parseInt throw NumberFormatException; a null hex fails at
            // replace.
            out[i] = (char) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isHex(String s) {
        // An empty or all-space string is not hex.
        return s != null && s.replace(" ", "").matches("[0-9a-fA-F]+");
    }

    public static String toHexString(char[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // The & 0xFF keeps two digits per char; a char above 255 loses its high byte.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String toAsciiString(char[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append((char) (data[i] & 0xFF));
        }
        return sb.toString();
    }

    public static char[] bytesToChars(byte[] data, int len) {
        char[] out = new char[len];
        for (int i = 0; i < len; i++) {
            // & 0xFF undoes sign extension, e.g. byte -1 becomes 255.
            out[i] = (char) (data[i] & 0xFF);
        }
        return out;
    }
}
