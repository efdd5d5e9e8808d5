/*
 * Builds and parses the frames exchanged with the Bluetooth reader. Every build method goes
 * through build, which packs its parts into a payload and wraps it with frame. Any part that came
 * out null, such as a password that is not four hex bytes, makes the whole command null. takeFrame
 * does the reverse on the receiving side, cutting checked frames out of a growing ByteBuffer. The
 * parse methods read a reply payload, and ok tests its leading status byte.
 */
package device.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import rfid.core.LockUtil;
import rfid.model.TagReadEvent;
import rfid.utils.ByteUtil;

/**
 * The Bluetooth reader's frames: A5 | CMD | LEN hi, lo | PAYLOAD | CHK, where CHK is the XOR of CMD
 * to the end of the payload. A reply has the command's CMD and starts with a status byte (0 ok,
 * 1 no tag, 2 access denied, 3 bad parameter); TAG and TRIGGER frames come unasked.
 * A filter block is bank(1) bitPtr(2) bitLen(2) n(1) data(n); a bit length of 0 selects every tag.
 * Passwords are 4 bytes, pointers and counts are words.
 */
public class BleCommand {

    public static final int HEAD = 0xA5;
    /** payload bytes of one Bluetooth packet */
    public static final int PACKET = 20;

    public static final int CMD_HARDWARE_VERSION = 0x01;
    public static final int CMD_MAINBOARD_VERSION = 0x02;
    public static final int CMD_SET_REGION = 0x10;
    public static final int CMD_GET_REGION = 0x11;
    public static final int CMD_SET_POWER = 0x12;
    public static final int CMD_GET_POWER = 0x13;
    public static final int CMD_GET_CONFIG = 0x14;
    public static final int CMD_SET_CONFIG = 0x15;
    public static final int CMD_SET_FILTER = 0x20;
    public static final int CMD_READ_EPC = 0x21;
    public static final int CMD_READ_EPC_TID = 0x22;
    public static final int CMD_READ_EPC_USER = 0x23;
    public static final int CMD_START_INVENTORY = 0x24;
    public static final int CMD_STOP_INVENTORY = 0x25;
    public static final int CMD_READ = 0x30;
    public static final int CMD_WRITE = 0x31;
    public static final int CMD_BLOCK_WRITE = 0x32;
    public static final int CMD_LOCK = 0x33;
    public static final int CMD_KILL = 0x34;
    public static final int CMD_TAG = 0x80;
    public static final int CMD_TRIGGER = 0x81;

    /** one received frame: its command code and its payload */
    public static class CommandResult {
        public int cmd;
        public byte[] data;
    }

    /**
     * For an empty payload, frame(0x01, ...) gives A5 01 00 00 01: the length 0 in two bytes, high
     * byte first, then the XOR of 01, 00 and 00.
     */
    public static byte[] frame(int cmd, byte[] payload) {
        byte[] f = new byte[5 + payload.length];
        f[0] = (byte) HEAD;
        f[1] = (byte) cmd;
        f[2] = (byte) (payload.length >> 8);
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = checksum(f, f.length - 1);
        return f;
    }

    /**
     * XORs bytes 1 to end-1, so HEAD is left out and the check byte itself is never included.
     */
    private static byte checksum(byte[] f, int end) {
        byte x = 0;
        for (int i = 1; i < end; i++) {
            x ^= f[i];
        }
        return x;
    }

    /**
     * Takes the next complete frame off a buffer that is being filled (write mode): bytes before
     * A5 are skipped, an incomplete frame stays, a frame with a bad checksum is dropped.
     */
    public static CommandResult takeFrame(ByteBuffer buffer) {
        // The caller's buffer is in write mode. flip lets it be read from the start, and compact
        // in finally moves the unread bytes to the front and returns the buffer to write mode on
        // every exit.
        buffer.flip();
        try {
            while (buffer.hasRemaining()) {
                int at = buffer.position();
                // Bytes before a HEAD are dropped one at a time, so noise between frames is
                // skipped.
                if ((buffer.get(at) & 0xFF) != HEAD) {
                    buffer.get();
                    continue;
                }
                // Fewer than 5 bytes cannot hold the head, cmd, length and check byte. Returning
                // here leaves the position on the A5, so compact keeps it.
                if (buffer.remaining() < 5) {
                    return null;
                }
                int len = (buffer.get(at + 2) & 0xFF) << 8 | (buffer.get(at + 3) & 0xFF);
                // Trace: for 00 A5 01 00 01 30 30, the 00 is skipped and the length is 1, so 6
                // bytes are needed and 6 are there. The XOR of 01 00 01 30 is 30, which matches
                // the last byte, so the result is cmd 0x01 with payload 30.
                if (buffer.remaining() < 5 + len) {
                    return null;
                }
                byte[] f = new byte[5 + len];
                buffer.get(f);
                // A frame with a bad check byte has already been consumed, so the loop moves on to
                // whatever follows it.
                if (checksum(f, f.length - 1) == f[f.length - 1]) {
                    CommandResult r = new CommandResult();
                    r.cmd = f[1] & 0xFF;
                    r.data = Arrays.copyOfRange(f, 4, 4 + len);
                    return r;
                }
            }
            return null;
        } finally {
            buffer.compact();
        }
    }

    /** the bytes of a hex string, or null when it is not hex */
    private static byte[] hex(String s) {
        // Each char that ByteUtil.hexToChars returns is narrowed to one byte.
        if (!ByteUtil.isHex(s)) {
            return null;
        }
        char[] c = ByteUtil.hexToChars(s);
        byte[] b = new byte[c.length];
        for (int i = 0; i < c.length; i++) {
            b[i] = (byte) c[i];
        }
        return b;
    }

    /** a frame of the given parts: Integer n is one byte, Short n two, byte[] as it is; null if a part is null */
    private static byte[] build(int cmd, Object... parts) {
        // Payload parts must fit in 512 bytes. An Integer adds its low byte and a Short adds two
        // bytes, high byte first, so (short) 2, (short) 6 become 00 02 00 06.
        ByteBuffer payload = ByteBuffer.allocate(512);
        for (Object part : parts) {
            if (part == null) {
                // A null part comes from a helper that rejected its input; the null frame it
                // produces is answered with null by sendAndReceive.
                return null;
            } else if (part instanceof byte[]) {
                payload.put((byte[]) part);
            } else if (part instanceof Short) {
                payload.putShort((Short) part);
            } else {
                // Any other part is cast to Integer, so only Integer, Short and byte[] parts can
                // be passed.
                payload.put(((Integer) part).byteValue());
            }
        }
        return frame(cmd, Arrays.copyOf(payload.array(), payload.position()));
    }

    private static byte[] password(String pwd) {
        byte[] b = hex(pwd);
        // Exactly four bytes, that is eight hex digits, or null.
        return b != null && b.length == 4 ? b : null;
    }

    private static byte[] filter(int bank, int bitPtr, int bitLen, String data) {
        byte[] d = hex(data);
        if (d == null) {
            return null;
        }
        ByteBuffer f = ByteBuffer.allocate(6 + d.length);
        // bitPtr and bitLen are cut to 16 bits, and n is the byte count of data: bank 1, bitPtr 32
        // and bitLen 96 with 12 data bytes give 01 00 20 00 60 0C followed by the data.
        f.put((byte) bank).putShort((short) bitPtr).putShort((short) bitLen).put((byte) d.length).put(d);
        return f.array();
    }

    private static boolean ok(byte[] data) {
        // A missing or empty payload counts as a failure, as does any status other than 0.
        return data != null && data.length > 0 && data[0] == 0;
    }

    public byte[] buildGetHardwareVersion() {
        return build(CMD_HARDWARE_VERSION);
    }

    public byte[] buildGetMainboardVersion() {
        return build(CMD_MAINBOARD_VERSION);
    }

    public String parseVersion(byte[] data) {
        return ok(data) ? new String(data, 1, data.length - 1, StandardCharsets.US_ASCII) : null;
    }

    public byte[] buildSetRegion(int region) {
        return build(CMD_SET_REGION, region);
    }

    public boolean parseSetRegion(byte[] data) {
        return ok(data);
    }

    public byte[] buildReadStatus() {
        return build(CMD_GET_REGION);
    }

    public int parseReadStatus(byte[] data) {
        // Needs status 0 followed by at least one value byte, which is returned unsigned;
        // otherwise -1.
        return ok(data) && data.length > 1 ? data[1] & 0xFF : -1;
    }

    public byte[] buildApplySetting(int power) {
        return build(CMD_SET_POWER, power);
    }

    public boolean parseApplySetting(byte[] data) {
        return ok(data);
    }

    public byte[] buildGetPower() {
        return build(CMD_GET_POWER);
    }

    public int parseGetPower(byte[] data) {
        return ok(data) && data.length > 1 ? data[1] & 0xFF : -1;
    }

    public byte[] buildGetReaderConfig() {
        return build(CMD_GET_CONFIG);
    }

    public byte[] parseGetReaderConfig(byte[] data) {
        // Requires exactly 15 bytes: the status followed by the 14 values in the order
        // buildSetReaderConfig takes them.
        return ok(data) && data.length == 15 ? Arrays.copyOfRange(data, 1, 15) : null;
    }

    /** the 14 values in the order region, power, mainT, channel, targetMode, qValue, session,
     * scanTime, mixerG, mixerDemodulator, ifG, thrd, dericode, working */
    public byte[] buildSetReaderConfig(char region, char power, char mainT, char channel, char targetMode, char qValue,
                                       char session, char scanTime, char mixerG, char mixerDemodulator, char ifG,
                                       char thrd, char dericode, char working) {
        char[] values = {region, power, mainT, channel, targetMode, qValue, session, scanTime, mixerG, mixerDemodulator,
                ifG, thrd, dericode, working};
        byte[] payload = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits of each char are sent.
            payload[i] = (byte) values[i];
        }
        return build(CMD_SET_CONFIG, (Object) payload);
    }

    public boolean parseSetReaderConfig(byte[] data) {
        return ok(data);
    }

    public byte[] buildSetReadOption(char bank, int bitPtr, int bitLen, String dataHex) {
        return build(CMD_SET_FILTER, (Object) filter(bank, bitPtr, bitLen, dataHex));
    }

    public boolean parseSetReadOption(byte[] data) {
        return ok(data);
    }

    public byte[] buildIsEpcWritten() {
        return build(CMD_READ_EPC);
    }

    public boolean parseIsEpcWritten(byte[] data) {
        return ok(data);
    }

    public byte[] buildCheckReader() {
        return build(CMD_READ_EPC_TID);
    }

    public boolean parseCheckReader(byte[] data) {
        return ok(data);
    }

    public byte[] buildSetParameters(int userPtr, int userCnt) {
        return build(CMD_READ_EPC_USER, (short) userPtr, (short) userCnt);
    }

    public boolean parseSetParameters(byte[] data) {
        return ok(data);
    }

    public byte[] buildStartInventory() {
        return build(CMD_START_INVENTORY);
    }

    public byte[] buildStopInventory() {
        return build(CMD_STOP_INVENTORY);
    }

    public boolean parseInventoryReply(byte[] data) {
        return ok(data);
    }

    public byte[] buildReadTagData(String pwd, int fBank, int fPtr, int fLen, String fData, int bank, int ptr, int cnt) {
        // Payload: password(4), filter block, bank(1), ptr(2), cnt(2). A bad password or non-hex
        // filter data gives null.
        return build(CMD_READ, password(pwd), filter(fBank, fPtr, fLen, fData), bank, (short) ptr, (short) cnt);
    }

    public String parseReadTagData(byte[] data) {
        if (!ok(data)) {
            return null;
        }
        // Drops the status byte and returns the rest as hex.
        return ByteUtil.toHexString(ByteUtil.bytesToChars(Arrays.copyOfRange(data, 1, data.length), data.length - 1),
                data.length - 1);
    }

    public byte[] buildSaveData(String pwd, int fBank, int fPtr, int fLen, String fData, int bank, int ptr, int cnt,
                                String dataHex) {
        // Same layout as a read, followed by the bytes to write; a dataHex that is not hex makes
        // the frame null.
        return build(CMD_WRITE, password(pwd), filter(fBank, fPtr, fLen, fData), bank, (short) ptr, (short) cnt,
                hex(dataHex));
    }

    public boolean parseSaveData(byte[] data) {
        return ok(data);
    }

    public byte[] buildWriteTagToBank(String pwd, char fBank, int fPtr, int fLen, String fData, char bank, int ptr,
                                      char cnt, String dataHex) {
        // A Character part would fail the Integer cast in build, so bank is widened to int and
        // boxed as Integer, which adds one byte.
        return build(CMD_BLOCK_WRITE, password(pwd), filter(fBank, fPtr, fLen, fData), (int) bank, (short) ptr,
                (short) cnt, hex(dataHex));
    }

    public boolean parseWriteTagToBank(byte[] data) {
        return ok(data);
    }

    public byte[] buildWriteTag(String pwd, int fBank, int fPtr, int fLen, String fData, String lockCodeHex) {
        byte[] lock = hex(lockCodeHex);
        // The lock code must decode to exactly three bytes; anything else leaves a null part and
        // so a null frame.
        return build(CMD_LOCK, password(pwd), filter(fBank, fPtr, fLen, fData), lock != null && lock.length == 3 ? lock : null);
    }

    public boolean parseWriteTag(byte[] data) {
        return ok(data);
    }

    public byte[] buildConfigureTag(String killPwd, int fBank, int fPtr, int fLen, String fData) {
        // Payload: kill password(4) followed by the filter block.
        return build(CMD_KILL, password(killPwd), filter(fBank, fPtr, fLen, fData));
    }

    public boolean parseConfigureTag(byte[] data) {
        return ok(data);
    }

    /**
     * The lock code of zones 16 kill password, 32 access password, 48 EPC, 64 TID, 80 USER and mode
     * 0x10 lock, 0x20 unlock, 0x30 perma-lock, 0x40 perma-unlock; null for no zones.
     */
    public String readData(ArrayList zones, int mode) {
        // A null or empty zone list returns null before the mode is checked, so in that case no
        // exception is thrown.
        if (zones == null || zones.isEmpty()) {
            return null;
        }
        if (mode != 0x10 && mode != 0x20 && mode != 0x30 && mode != 0x40) {
            throw new IllegalArgumentException("lockMode error");
        }
        return LockUtil.build(zones, mode);
    }

    /** a TAG payload: antenna(1) rssi(2, tenths of a dBm) epcLen(1) epc tidLen(1) tid userLen(1) user */
    public TagReadEvent parseTag(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        TagReadEvent event = new TagReadEvent();
        event.setAntenna(String.valueOf(b.get() & 0xFF));
        // RSSI is a signed big-endian short: the bytes FD 8A are -630, which gives "-63.0".
        event.setRssi(String.valueOf(b.getShort() / 10.0));
        event.setEpc(field(b));
        String tid = field(b);
        String user = field(b);
        // A TID or USER field whose hex text is empty becomes null; the EPC is kept even when
        // empty.
        event.setTid(tid.isEmpty() ? null : tid);
        event.setUserData(user.isEmpty() ? null : user);
        event.setTimestamp(System.currentTimeMillis());
        return event;
    }

    private static String field(ByteBuffer b) {
        // Each field is a length byte, read unsigned, followed by that many bytes.
        byte[] f = new byte[b.get() & 0xFF];
        b.get(f);
        return ByteUtil.toHexString(ByteUtil.bytesToChars(f, f.length), f.length);
    }
}
