package rfid.core;

import java.util.ArrayList;

/**
 * Builds the 20-bit Gen2 lock payload: mask bits 19..10 and action bits 9..0, two per field in the
 * order kill password, access password, EPC, TID, USER from the most significant bit.
 */
public class LockUtil {

    /**
     * @param zones zone codes: 0x10 kill password, 0x20 access password, 0x30 EPC, 0x40 TID, 0x50 USER
     * @param mode  0x10 lock, 0x20 unlock, 0x30 perma-lock, 0x40 perma-unlock
     * @return the payload as 6 uppercase hex chars, e.g. EPC locked gives "00C020"
     */
    public static String build(ArrayList<Integer> zones, int mode) {
        int action;
        switch (mode) {
            case 0x10:
                action = 2;
                break;
            case 0x20:
                action = 0;
                break;
            case 0x30:
                action = 3;
                break;
            case 0x40:
                action = 1;
                break;
            default:
                throw new IllegalArgumentException("lock mode " + mode);
        }
        // Zones are ORed in, so a repeated zone changes nothing and an empty list gives "000000".
        int payload = 0;
        for (int zone : zones) {
            // 0x10..0x50 map to fields 0..4, kill password first; e.g. 0x30 gives 2.
            int z = zone / 16 - 1;
            if (zone % 16 != 0 || z < 0 || z > 4) {
                throw new IllegalArgumentException("lock zone " + zone);
            }
            // For EPC locked: mask 3 << 14 = 0xC000, action 2 << 4 = 0x20, together 0xC020.
            payload |= 3 << (18 - 2 * z);
            payload |= action << (8 - 2 * z);
        }
        // 20 bits need 5 hex digits; the width of 6 adds a leading 0.
        return String.format("%06X", payload);
    }
}
