// Stand-in for the host client's utility class CUtil (its library is served by no registry):
// only the member that WebSocketQueueClient calls.
package com.sysdevsolutions.kclientlibv50;

import java.nio.charset.StandardCharsets;

public class CUtil {

    // one char per byte, so binary frames survive intact
    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }
}
