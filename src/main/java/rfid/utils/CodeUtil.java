package rfid.utils;

public class CodeUtil {

    /**
     * Gen2 CRC-16 (polynomial 0x1021, preset 0xFFFF, result inverted) of the bytes of a hex string,
     * as 4 uppercase hex chars.
     */
    public static String checksum(String hex) {
        int crc = 0xFFFF;
        for (char b : ByteUtil.hexToChars(hex)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // crc grows past 16 bits here; only the low 16 are kept by the final mask.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", ~crc & 0xFFFF);
    }
}
