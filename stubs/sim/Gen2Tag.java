// Stand-in for a real EPC Gen2 UHF tag: the simulated tag in the field of every simulated reader
// (the UHF module's DeviceAPI and the Bluetooth peripheral). Tests and examples fill it.
package sim;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import rfid.utils.ByteUtil;
import rfid.utils.CodeUtil;

public class Gen2Tag {

    public static final int OK = 0;
    public static final int DENIED = 2;
    public static final int BAD_PARAMETER = 3;

    private static final int EPC_BANK_WORDS = 33;

    /** RESERVED, EPC, TID and USER as 16-bit words */
    private final int[][] banks = new int[4][];
    /** per lock field (kill, access, EPC, TID, USER): bit 1 = password lock, bit 0 = perma */
    private final int[] lock = new int[5];
    private boolean killed;
    private int antenna = 1;
    private float rssi = -50.0f;

    public Gen2Tag(String epcHex, String tidHex, String userHex) {
        banks[0] = new int[4];
        banks[1] = new int[EPC_BANK_WORDS];
        int[] epc = words(epcHex);
        System.arraycopy(epc, 0, banks[1], 2, epc.length);
        banks[1][1] = epc.length << 11;
        updateCrc();
        banks[2] = words(tidHex);
        banks[3] = words(userHex);
    }

    private static int[] words(String hex) {
        char[] b = ByteUtil.hexToChars(hex == null ? "" : hex);
        int[] w = new int[(b.length + 1) / 2];
        for (int i = 0; i < b.length; i++) {
            w[i / 2] |= (b[i] & 0xFF) << (i % 2 == 0 ? 8 : 0);
        }
        return w;
    }

    private void updateCrc() {
        int len = banks[1][1] >> 11;
        banks[1][0] = Integer.parseInt(CodeUtil.checksum(hex(1, 1, 2 + len)), 16);
    }

    private String hex(int bank, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format("%04X", banks[bank][i]));
        }
        return sb.toString();
    }

    /** the bank's words as bytes, from word ptr, cnt words (0 = to the end), clipped to the bank */
    public byte[] bytes(int bank, int ptr, int cnt) {
        int end = cnt == 0 ? banks[bank].length : Math.min(ptr + cnt, banks[bank].length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = ptr; i < end; i++) {
            out.write(banks[bank][i] >> 8);
            out.write(banks[bank][i]);
        }
        return out.toByteArray();
    }

    /** the PC word */
    public int pc() {
        return banks[1][1];
    }

    /** the EPC, as long as the PC says */
    public byte[] epc() {
        return Arrays.copyOfRange(bytes(1, 0, 0), 4, 4 + 2 * (pc() >> 11));
    }

    /** whether the bitLen bits at bitPtr of the bank (MSB first) equal the first bitLen bits of data */
    public boolean matches(int bank, int bitPtr, int bitLen, byte[] data) {
        if (bitLen == 0) {
            return true;
        }
        if (bank < 0 || bank > 3 || data.length * 8 < bitLen) {
            return false;
        }
        for (int i = 0; i < bitLen; i++) {
            int bit = bitPtr + i;
            if (bit / 16 >= banks[bank].length) {
                return false;
            }
            int tagBit = (banks[bank][bit / 16] >> (15 - bit % 16)) & 1;
            if (tagBit != ((data[i / 8] >> (7 - i % 8)) & 1)) {
                return false;
            }
        }
        return true;
    }

    private long storedPassword(int word) {
        return ((long) banks[0][word] << 16) | banks[0][word + 1];
    }

    private boolean secured(long pwd) {
        return storedPassword(2) == 0 || storedPassword(2) == pwd;
    }

    private static int field(int bank, int word) {
        return bank == 0 ? word / 2 : bank + 1;
    }

    /** the access rule of a locked field: perma-locked never, password-locked only when secured */
    private int access(long pwd, int bank, int from, int to) {
        for (int i = from; i < to; i++) {
            int state = lock[field(bank, i)];
            if (state == 3 || (state == 2 && !secured(pwd))) {
                return DENIED;
            }
        }
        return OK;
    }

    public int read(long pwd, int bank, int ptr, int cnt, ByteArrayOutputStream out) {
        if (bank < 0 || bank > 3) {
            return BAD_PARAMETER;
        }
        int end = cnt == 0 ? banks[bank].length : ptr + cnt;
        if (ptr < 0 || end > banks[bank].length) {
            return BAD_PARAMETER;
        }
        if (bank == 0 && access(pwd, 0, ptr, end) != OK) {
            return DENIED;
        }
        out.write(bytes(bank, ptr, end - ptr), 0, 2 * (end - ptr));
        return OK;
    }

    /** writes data (2 bytes per word) from word ptr */
    public int write(long pwd, int bank, int ptr, byte[] data) {
        int end = ptr + data.length / 2;
        if (bank < 0 || bank > 3 || ptr < 0 || end > banks[bank].length) {
            return BAD_PARAMETER;
        }
        if (access(pwd, bank, ptr, end) != OK) {
            return DENIED;
        }
        for (int i = ptr; i < end; i++) {
            banks[bank][i] = ((data[2 * (i - ptr)] & 0xFF) << 8) | (data[2 * (i - ptr) + 1] & 0xFF);
        }
        if (bank == 1 && end > 1) {
            updateCrc();
        }
        return OK;
    }

    /** applies the low 20 bits of a Gen2 lock payload */
    public int lock(long pwd, int payload) {
        if (!secured(pwd)) {
            return DENIED;
        }
        int[] next = lock.clone();
        for (int z = 0; z < 5; z++) {
            int mask = (payload >> (18 - 2 * z)) & 3;
            int action = (payload >> (8 - 2 * z)) & 3;
            next[z] = (lock[z] & ~mask) | (action & mask);
            if ((lock[z] & 1) != 0 && next[z] != lock[z]) {
                return DENIED;
            }
        }
        System.arraycopy(next, 0, lock, 0, 5);
        return OK;
    }

    /**
     * Only the killed flag is set, so read, write and lock still work afterwards here, unlike a
     * real Gen2 tag, which never answers again once killed.
     */
    public int kill(long killPwd) {
        if (storedPassword(0) == 0 || storedPassword(0) != killPwd) {
            return DENIED;
        }
        killed = true;
        return OK;
    }

    public boolean isKilled() {
        return killed;
    }

    public void setPasswords(String killHex, String accessHex) {
        int[] kill = words(killHex);
        int[] access = words(accessHex);
        System.arraycopy(kill, 0, banks[0], 0, 2);
        System.arraycopy(access, 0, banks[0], 2, 2);
    }

    public int getAntenna() {
        return antenna;
    }

    public void setAntenna(int antenna) {
        this.antenna = antenna;
    }

    public float getRssi() {
        return rssi;
    }

    public void setRssi(float rssi) {
        this.rssi = rssi;
    }

    /** the whole bank as uppercase hex */
    public String getBank(int bank) {
        return hex(bank, 0, banks[bank].length);
    }

    /** a password of 4 bytes as one number */
    public static long toPassword(byte[] pwd) {
        long value = 0;
        for (int i = 0; i < 4 && i < pwd.length; i++) {
            value = (value << 8) | (pwd[i] & 0xFF);
        }
        return value;
    }
}
