// Stand-in for the UHF module's native API (a device): a simulated Gen2 module whose every answer
// is computed from its state, a field of simulated tags (sim.Gen2Tag) that a test or example fills.
// int results: 0 ok, -1 not open, 1 no matching tag, 2 access denied, 3 bad parameter.
// char[] results: [status, payload length, payload...].
package com.rscja.team.mtk.deviceapi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import sim.Gen2Tag;

public class DeviceAPI {

    public interface KeyCallback {
        void onKeyDown(int key);

        void onKeyUp(int key);
    }

    private static final int NOT_OPEN = -1;
    private static final int NO_TAG = 1;
    private static final long ROUND_NANOS = 50_000_000L;

    private static DeviceAPI instance = null;

    private boolean inited;
    private boolean open;
    private boolean running;
    private int power = 30;
    private int regionCode = 1;
    /** target, action, t, q, startQ, minQ, maxQ, dr, coding, p, sel, session, g, linkFrequency */
    private final char[] gen2 = {0, 0, 0, 4, 4, 0, 15, 0, 0, 0, 0, 0, 0, 0};
    private int mode;
    private int userPtr;
    private int userCnt;
    private int filterBank = 1;
    private int filterBitPtr;
    private int filterBitLen;
    private byte[] filterData = new byte[0];
    private final List<Gen2Tag> tags = new ArrayList<>();
    private final Deque<Gen2Tag> round = new ArrayDeque<>();
    private long roundStart;
    private KeyCallback keyCallback;
    private boolean radioOn = true;

    public static synchronized DeviceAPI a() {
        if (instance == null) {
            instance = new DeviceAPI();
        }
        return instance;
    }

    public synchronized int UHFInit(String port) {
        if (port == null || port.isEmpty()) {
            return Gen2Tag.BAD_PARAMETER;
        }
        inited = true;
        return 0;
    }

    public synchronized int UHFFree(String port) {
        open = false;
        running = false;
        inited = false;
        return 0;
    }

    public synchronized int UHFOpenAndConnect(String uart) {
        if (!inited || uart == null || uart.isEmpty()) {
            return NOT_OPEN;
        }
        open = true;
        return 0;
    }

    public synchronized int UHFCloseAndDisconnect() {
        open = false;
        running = false;
        return 0;
    }

    public synchronized int UHFInventory_EX_cnt(char antenna, char mode, char select) {
        if (!open || running) {
            return NOT_OPEN;
        }
        running = true;
        round.clear();
        roundStart = System.nanoTime() - ROUND_NANOS;
        return 0;
    }

    public synchronized int UHFStopGet() {
        if (!open) {
            return NOT_OPEN;
        }
        running = false;
        return 0;
    }

    /**
     * The next tag of the running inventory as a frame: [2][PC hi, lo][N hi, lo][N data bytes]
     * [RSSI hi, lo][antenna lo, hi]. A new round over the field starts at most every 50 ms; 0 means
     * no frame.
     */
    public synchronized int UHFGetReceived_EX2(char[] buf) {
        if (!open || !running) {
            return 0;
        }
        if (round.isEmpty() && System.nanoTime() - roundStart >= ROUND_NANOS) {
            roundStart = System.nanoTime();
            for (Gen2Tag tag : tags) {
                if (!tag.isKilled() && tag.matches(filterBank, filterBitPtr, filterBitLen, filterData)) {
                    round.add(tag);
                }
            }
        }
        Gen2Tag tag = round.poll();
        if (tag == null) {
            return 0;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] epc = tag.epc();
        data.write(epc, 0, epc.length);
        byte[] extra = mode == 1 ? tag.bytes(2, 0, 0) : mode == 2 ? tag.bytes(3, userPtr, userCnt) : new byte[0];
        data.write(extra, 0, extra.length);
        byte[] bytes = data.toByteArray();
        int n = bytes.length;
        int rssi = 65535 - Math.round(-tag.getRssi() * 10);
        buf[0] = 2;
        buf[1] = (char) (tag.pc() >> 8);
        buf[2] = (char) (tag.pc() & 0xFF);
        buf[3] = (char) (n >> 8);
        buf[4] = (char) (n & 0xFF);
        for (int i = 0; i < n; i++) {
            buf[5 + i] = (char) (bytes[i] & 0xFF);
        }
        buf[5 + n] = (char) ((rssi >> 8) & 0xFF);
        buf[6 + n] = (char) (rssi & 0xFF);
        buf[7 + n] = (char) (tag.getAntenna() & 0xFF);
        buf[8 + n] = (char) (tag.getAntenna() >> 8);
        return 5 + n + 4;
    }

    /** mode 0 EPC, 1 EPC and TID, 2 EPC and USER words [a, a + b) */
    public synchronized int UHFSetEPCUserMode(char mode, int a, int b, int c) {
        if (!open) {
            return NOT_OPEN;
        }
        if (mode > 2) {
            return Gen2Tag.BAD_PARAMETER;
        }
        this.mode = mode;
        userPtr = a;
        userCnt = b;
        return 0;
    }

    public synchronized int UHFSetFilter_Ex(char save, char bank, int bitPtr, int bitLen, char[] data) {
        if (!open) {
            return NOT_OPEN;
        }
        if (bank > 3 || data.length < (bitLen + 7) / 8) {
            return Gen2Tag.BAD_PARAMETER;
        }
        filterBank = bank;
        filterBitPtr = bitPtr;
        filterBitLen = bitLen;
        filterData = bytes(data);
        return 0;
    }

    public synchronized char[] GetGen2() {
        if (!open) {
            return error(NOT_OPEN);
        }
        char[] out = new char[2 + gen2.length];
        out[1] = (char) gen2.length;
        System.arraycopy(gen2, 0, out, 2, gen2.length);
        return out;
    }

    public synchronized int SetGen2(char target, char action, char t, char q, char startQ, char minQ, char maxQ, char dr,
                                    char coding, char p, char sel, char session, char g, char linkFrequency) {
        if (!open) {
            return NOT_OPEN;
        }
        if (q > 15 || startQ > 15 || minQ > 15 || maxQ > 15 || session > 3) {
            return Gen2Tag.BAD_PARAMETER;
        }
        char[] values = {target, action, t, q, startQ, minQ, maxQ, dr, coding, p, sel, session, g, linkFrequency};
        System.arraycopy(values, 0, gen2, 0, gen2.length);
        return 0;
    }

    public synchronized char[] UHFGetFrequency_Ex() {
        return open ? new char[] {0, (char) regionCode} : error(NOT_OPEN);
    }

    /** the module's region codes are 0, 1, 2 and 4 to 9 */
    public synchronized int UHFSetFrequency_EX(char code) {
        if (!open) {
            return NOT_OPEN;
        }
        if (code > 9 || code == 3) {
            return Gen2Tag.BAD_PARAMETER;
        }
        regionCode = code;
        return 0;
    }

    public synchronized char[] UHFGetPower() {
        return open ? new char[] {0, (char) power} : error(NOT_OPEN);
    }

    /** 5 to 30 dBm */
    public synchronized int UHFSetPower(char power) {
        if (!open) {
            return NOT_OPEN;
        }
        if (power < 5 || power > 30) {
            return Gen2Tag.BAD_PARAMETER;
        }
        this.power = power;
        return 0;
    }

    public synchronized char[] UHFReadData_Ex2(char[] pwd, char fBank, int fBitPtr, int fBitLen, char[] fData,
                                              char bank, int wordPtr, int wordCnt) {
        if (!open) {
            return error(NOT_OPEN);
        }
        Gen2Tag tag = find(fBank, fBitPtr, fBitLen, fData);
        if (tag == null) {
            return error(NO_TAG);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = tag.read(Gen2Tag.toPassword(bytes(pwd)), bank, wordPtr, wordCnt, out);
        if (status != 0) {
            return error(status);
        }
        byte[] data = out.toByteArray();
        char[] result = new char[2 + data.length];
        result[1] = (char) data.length;
        for (int i = 0; i < data.length; i++) {
            result[2 + i] = (char) (data[i] & 0xFF);
        }
        return result;
    }

    public synchronized int UHFWriteData_Ex2(char[] pwd, char fBank, int fBitPtr, int fBitLen, char[] fData,
                                            char bank, int wordPtr, char wordCnt, char[] data) {
        return UHFBlockWriteData(pwd, fBank, fBitPtr, fBitLen, fData, bank, wordPtr, wordCnt, data);
    }

    public synchronized int UHFBlockWriteData(char[] pwd, char fBank, int fBitPtr, int fBitLen, char[] fData,
                                             char bank, int wordPtr, int wordCnt, char[] data) {
        if (!open) {
            return NOT_OPEN;
        }
        if (data.length < 2 * wordCnt) {
            return Gen2Tag.BAD_PARAMETER;
        }
        Gen2Tag tag = find(fBank, fBitPtr, fBitLen, fData);
        if (tag == null) {
            return NO_TAG;
        }
        byte[] words = new byte[2 * wordCnt];
        System.arraycopy(bytes(data), 0, words, 0, words.length);
        return tag.write(Gen2Tag.toPassword(bytes(pwd)), bank, wordPtr, words);
    }

    public synchronized int UHFKillTagEx(char[] killPwd, char fBank, int fBitPtr, char fBitLen, char[] fData) {
        if (!open) {
            return NOT_OPEN;
        }
        Gen2Tag tag = find(fBank, fBitPtr, fBitLen, fData);
        return tag == null ? NO_TAG : tag.kill(Gen2Tag.toPassword(bytes(killPwd)));
    }

    /** lock3: 3 bytes whose low 20 bits are the Gen2 lock payload */
    public synchronized int UHFLockMemEx(char[] pwd, char fBank, int fBitPtr, int fBitLen, char[] fData, char[] lock3) {
        if (!open) {
            return NOT_OPEN;
        }
        if (lock3.length < 3) {
            return Gen2Tag.BAD_PARAMETER;
        }
        Gen2Tag tag = find(fBank, fBitPtr, fBitLen, fData);
        if (tag == null) {
            return NO_TAG;
        }
        int payload = ((lock3[0] & 0xFF) << 16 | (lock3[1] & 0xFF) << 8 | (lock3[2] & 0xFF)) & 0xFFFFF;
        return tag.lock(Gen2Tag.toPassword(bytes(pwd)), payload);
    }

    public synchronized void setKeyCallback(KeyCallback callback) {
        keyCallback = callback;
    }

    /** recorded only: the module powers the RF for each command itself */
    public synchronized void setRadioPower(boolean on) {
        radioOn = on;
    }

    private Gen2Tag find(int bank, int bitPtr, int bitLen, char[] data) {
        for (Gen2Tag tag : tags) {
            if (!tag.isKilled() && tag.matches(bank, bitPtr, bitLen, bytes(data))) {
                return tag;
            }
        }
        return null;
    }

    private static byte[] bytes(char[] chars) {
        byte[] b = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            b[i] = (byte) chars[i];
        }
        return b;
    }

    private static char[] error(int status) {
        return new char[] {(char) (status & 0xFF), 0};
    }

    // test and example side

    public synchronized Gen2Tag addTag(String epcHex, String tidHex, String userHex) {
        Gen2Tag tag = new Gen2Tag(epcHex, tidHex, userHex);
        tags.add(tag);
        return tag;
    }

    public synchronized void clearTags() {
        tags.clear();
        round.clear();
    }

    public void pressKey(int key) {
        KeyCallback callback = openKeyCallback();
        if (callback != null) {
            callback.onKeyDown(key);
        }
    }

    public void releaseKey(int key) {
        KeyCallback callback = openKeyCallback();
        if (callback != null) {
            callback.onKeyUp(key);
        }
    }

    private synchronized KeyCallback openKeyCallback() {
        return open ? keyCallback : null;
    }
}
