/*
 * Wraps the DeviceAPI calls of a tag reader module behind the RfidReader, ReaderSettings and
 * TagOperations interfaces and hands out one shared instance. init opens the hardware and the
 * connection, and free tears them down; along the way the ConnectionState moves through
 * CONNECTING, CONNECTED and DISCONNECTED, and each change is reported to the ConnectionCallback.
 * startInventory starts a module inventory and, when a callback is set or continuous mode is on, a
 * background InventoryThread. That thread polls readTag, which parses the module's receive buffer
 * into TagReadEvent objects for the InventoryCallback. The remaining methods check hex string
 * arguments, convert them with ByteUtil.hexToChars and make a single module call, where a return
 * of 0 means success. Many of the methods are synchronized on the instance, and receiveBuffer is
 * shared by readTag and the thread's readRssi.
 */
package pelbero.uhf;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.team.mtk.deviceapi.DeviceAPI;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import rfid.core.BaseReader;
import rfid.core.DeviceManager;
import rfid.core.LockUtil;
import rfid.model.ReaderConfig;
import rfid.model.TagReadEvent;
import rfid.reader.ConnectionCallback;
import rfid.reader.ConnectionState;
import rfid.reader.InventoryCallback;
import rfid.interfaces.ReaderSettings;
import rfid.reader.RfidReader;
import rfid.interfaces.TagOperations;
import rfid.config.PortConfig;
import rfid.logging.Log2;
import rfid.utils.ByteUtil;
import rfid.utils.CodeUtil;
import rfid.utils.FormatUtil;

public class UhfReader  extends BaseReader implements RfidReader,ReaderSettings, TagOperations {

    private static final String TAG = ByteUtil.TAG_PREFIX + "UHF";
    private static UhfReader instance = null;

    /**
     * readTag takes the first epcLength * 2 chars of the EPC field as the EPC and the rest as TID;
     * with the default of 6 the split falls at 12 chars.
     */
    private	int epcLength = 6;

    protected boolean powerOn;
    private boolean convertData = false;
    /**
     * Copied from ByteUtil.DEBUG once per instance; it gates the verbose logs in getConfig and
     * setConfig.
     */
    private boolean debug = ByteUtil.DEBUG;
    int workMode = 1;

    /**
     * Returns the one shared reader and creates it on the first call; because the constructor is
     * protected, code outside the package and its subclasses gets a reader only through here.
     */
    public synchronized static UhfReader getInstance() {
        if (null == instance) {
            synchronized (UhfReader.class) {
                if (null == instance) {
                    instance = new UhfReader();
                }
            }
        }
        return instance;
    }

    /**
     * Every module call in this class goes through this method except the ones in lockMemory and
     * killTagAdvanced, which call DeviceAPI.a() directly, so an override reaches only the other
     * calls.
     */
    protected DeviceAPI getDeviceApi() {
        return DeviceAPI.a();
    }

    protected UhfReader() {

        // PortConfig supplies the port passed to UHFInit and UHFFree and the value passed to
        // UHFOpenAndConnect.
        config = PortConfig.create();

    }

    protected PortConfig config ;

    /**
     * Receive buffer shared by readTag and InventoryThread.readRssi; each clears all 512 chars
     * before handing it to UHFGetReceived_EX2, so chars past the new frame read as 0 and never
     * carry data from an earlier frame.
     */
    private char[] receiveBuffer = new char[512];
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private ConnectionCallback listener = null;
    private boolean usePowerControl = false;
    Context context = null;

    /**
     * The listener is called before the field changes, so a getConnectionState() call inside the callback
     * still returns the previous state.
     */
    private void setState(ConnectionState newState) {
        if (listener != null) {
            listener.onConnectionChanged(newState, "UHF UART");
        }
        state = newState;
    }

    protected void setPowerOn(boolean b) {
        powerOn = b;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    /**
     * Always returns true. powerOn, state and usePowerControl are reset whatever the free call
     * returned, so afterwards isPowerOn is false and init must run again before any other module
     * work.
     */
    private boolean releaseHardware() {
        if (usePowerControl) {
            DeviceManager.getInstance().powerOff(context, 3);
        } else {
            int ret = getDeviceApi().UHFFree(config.getPort());
            Log.i(TAG, "free()  UHFFree result:" + ret);
        }
        setPowerOn(false);
        setState(ConnectionState.DISCONNECTED);
        usePowerControl = false;
        return true;
    }

    /**
     * Sets state to CONNECTING first; on the UHFInit path only a return of 0 counts as success,
     * and the state is left at CONNECTING for init2 to change.
     */
    private boolean initHardware() {
        setState(ConnectionState.CONNECTING);
        if (usePowerControl) {
            if (!DeviceManager.getInstance().powerOn(context, 3)) {
                Log.e(TAG, "uhf PowerOn fail!");
                setState(ConnectionState.DISCONNECTED);
                return false;
            }
        } else {
            int ret = getDeviceApi().UHFInit(config.getPort());
            return ret==0;
        }
        return true;
    }

    /*
    Performs the initialization of the uhf device (power on, open connection)
     */

    public synchronized boolean init2() {
        // A reader that is already powered on returns true without touching the hardware.
        // Otherwise the hardware init runs before UHFOpenAndConnect, whose result counts as
        // success when it is 0 or above. Every failure ends in releaseHardware, so the state falls
        // back to DISCONNECTED and the next call starts from scratch.
        boolean ret = false;  // let's assume that we fail
        int init = -1;
        if (isPowerOn()) {
            Log.i(TAG, "uhf already initialized");
            ret = true;
        } else {
            if (initHardware()) {
                int result = getDeviceApi().UHFOpenAndConnect(config.getUart());
                Log.i(TAG, "init() Uart = " + config.getUart());
                if (result > -1) {
                    setPowerOn(true);
                    ret = true;
                    setState(ConnectionState.CONNECTED);
                } else {
                    // Closes the half-opened connection before releaseHardware below frees the
                    // port, keeping the same close-then-free order that free() uses.
                    getDeviceApi().UHFCloseAndDisconnect();
                    Log.e(TAG, "init() err UHFOpenAndConnect result:" + result);
                }
            } else {
                Log.e(TAG, "init() err UHFInit result:" + init);
            }
        }

        if (!ret) {
            releaseHardware();
        }

        return ret;
    }

    @Override
    public void setConnectionCallback(ConnectionCallback callback) {
        this.listener = callback;
    }

    @Override
    public synchronized boolean init(Context context) {
        // The context is stored before init2 because the DeviceManager power path in initHardware
        // and releaseHardware passes it along.
        this.context=context;
        return init2();

    }

    /*
    Performs the deinitialization of the uhf device (close connection, power off)

     */
    @Override
    public synchronized boolean free() {
        // The connection is closed and the inventory flag cleared before the thread is shut down,
        // and the port is released last. When the reader is not powered nothing is done, yet true
        // is still returned.
        if (isPowerOn()) {
            getDeviceApi().UHFCloseAndDisconnect();
            setInventoryRunning(false);
            stopInventoryThread();
            continuousMode = false;
            releaseHardware();
        } else {
            Log.e(TAG, "free() isPowerOn false");
        }
        return true;
    }
    @Override
    public ConnectionState getConnectionState() {
        return state;
    }

    /* Inventory */
    private boolean inventoryRunning = false;

    @Override
    public boolean isInventoryRunning() {
        return inventoryRunning;
    }

    private void setInventoryRunning(boolean running) {
        inventoryRunning = running;
    }

    /**
     * Non-null while a poller exists; set in startInventoryTag2 and cleared only by
     * stopInventoryThread.
     */
    private  InventoryThread inventoryThread = null;
    private InventoryCallback tagCallback = null;


    @Override
    public void setInventoryCallback(InventoryCallback callback) {
        tagCallback = callback;
    }

    @Override
    public synchronized boolean startInventory() {
        // Delegates with the fixed arguments 0, 0 and 6, each narrowed to char for
        // UHFInventory_EX_cnt.
        return startInventoryTag2(0, 0, 6);
    }

    private synchronized boolean startInventoryTag2(int antennaSelect, int gen2qControlWriteMode, int selectUid) {

        // A second start while running is refused rather than restarted; stopInventory must clear
        // the flag first.
        if (isInventoryRunning()) {
            Log.e(TAG, "startInventoryTag() already start!");
            return false;
        }

        /* Perform the inventory */
        int result = getDeviceApi().UHFInventory_EX_cnt((char)antennaSelect, (char)gen2qControlWriteMode, (char)selectUid);
        if (result == 0) {
            setInventoryRunning(true); // mark the inventory as active
        } else {
            Log.e(TAG, "startInventory() err :" + result);
            return false;
        }

        // The thread is created once and outlives stopInventory, because only free() shuts it
        // down, so a later start reuses it. With no callback and continuous mode off, no thread is
        // made and frames must be fetched by calling readTag directly.
        if ((this.tagCallback != null || continuousMode) && (inventoryThread == null)) {
            inventoryThread = new InventoryThread();
            inventoryThread.start();
        }

        return true;
    }

    @Override
    public synchronized boolean stopInventory() {
        if (isPowerOn()) {
            int result = getDeviceApi().UHFStopGet();
            // The running flag is cleared even when UHFStopGet fails, so the thread moves to its
            // drain-then-idle branch either way.
            setInventoryRunning(false);
            if (result != 0) {
                Log.e(TAG, "stopInventory() err :" + result);
                return false;
            }
        } else {
            Log.e(TAG, "stopInventory() isPowerOn false");
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean lockTag(String accessPwd, String lockCode) {
        ByteUtil.hexToChars(accessPwd);
        ByteUtil.hexToChars(lockCode);
        // With dataLen 0, lockMemory ignores the empty data string and sends "00", so only the
        // access password and the lock code reach the module.
        boolean ok = lockMemory(accessPwd, 1, 0, 0, "", lockCode);
        if (ok) {
            return true;
        }
        Log.e(TAG, "lockMem() err :" + ok);
        return false;
    }

    @Override
    public synchronized boolean killTag(String pwd) {
        if (ByteUtil.isBlank(pwd)) {
            return false;
        }
        // Uses selectParam 1 and dataLen 0, so the "00" data is sent as it is, without the length
        // check.
        boolean ok = killTagAdvanced(pwd, 1, 0, 0, "00");
        return ok;
    }

    @Override
    public boolean lockMemory(String password, int selectParam, int targetParam, int dataLen, String dataString, String surePassword) {
        if (ByteUtil.isBlank(password)) {
            return false;
        }

        if (ByteUtil.isBlank(surePassword)) {
            return false;
        }
        // This default is sent whenever dataLen is 0 or negative, and any dataString from the
        // caller is then ignored.
        String paramPassword = "00";
        if (dataLen > 0) {
            if (ByteUtil.isBlank(dataString)) {
                return false;
            }
            // len is dataLen / 8 rounded up, and the hex text with spaces removed needs at least
            // len pairs. Example: dataLen 12 gives reg 1 and len 2, so "AB CD" (two pairs) passes
            // and "ABC" (one pair) returns false.
            int reg = (dataLen % 8 == 0 ? 0 : 1);
            int len = dataLen / 8 + reg;
            if (dataString.replace(" ", "").length() / 2 < len) {
                return false;
            } else {
                paramPassword = dataString;
            }
        }
        char[] paramdata = ByteUtil.hexToChars(password);
        char[] writedata = ByteUtil.hexToChars(paramPassword);
        char[] enddata = ByteUtil.hexToChars(surePassword);
        boolean ok = DeviceAPI.a().UHFLockMemEx(paramdata, (char)selectParam, targetParam, dataLen, writedata, enddata) == 0;
        return ok;
    }

    @Override
    public String buildLockCode(ArrayList<Integer> data, int status) {
        String ret = null;
        // Null or empty data, or a negative status, returns null without the status being checked;
        // a non-negative status other than 0x10, 0x20, 0x30 or 0x40 throws
        // IllegalArgumentException.
        if ((data != null) && (data.size() != 0) && (status >= 0)) {
            if (status == 0x10 || status == 0x20 || status == 0x30 || status == 0x40) {
                ret = LockUtil.build(data, status);
            } else {
                throw new IllegalArgumentException("lockMode error");
            }
        }

        return ret;
    }

    /**
     * Takes one frame from the module and parses it. A null result means either no frame (length 0
     * or below) or a frame that failed to parse, which the catch logs with a hex dump.
     */
    public synchronized TagReadEvent readTag() {
        for (int i = 0; i < receiveBuffer.length; i++) {
            receiveBuffer[i] = 0;
        }
        int length = getDeviceApi().UHFGetReceived_EX2(receiveBuffer);
        if (length <= 0) {
            return null;
        }
        TagReadEvent et = new TagReadEvent();
        et.setTimestamp(System.currentTimeMillis());

        // Frame layout as read here: char 0 holds a count n, chars 3 to n are kept as reserved
        // data, and chars n+1 and n+2 give the EPC field length, high byte first. The EPC field
        // follows, then two chars read into pc, then two antenna chars. Example: n = 2 with length
        // chars 0x00 and 0x0E gives epcStart 5 and epcEnd 19.
        int rssiLength = receiveBuffer[0];
        int epcStart = 3 + rssiLength;
        int epcEnd = (receiveBuffer[1 + rssiLength] << 8 | receiveBuffer[2 + rssiLength]) + epcStart;
        try {
            char[] epcThis;
            if ((epcEnd - epcStart) > 0) {
                int epcLenth = this.epcLength * 2;
                epcThis = Arrays.copyOfRange(receiveBuffer, epcStart, epcEnd);

                // Anything past the first epcLength*2 chars is set as TID and as user data; the text
                // set here is overwritten below when an EPC of full length is also present.
                if (epcThis.length > epcLenth) {
                    char[] tidchar = Arrays.copyOfRange(epcThis, epcLenth, epcThis.length);
                    et.setTid(ByteUtil.toHexString(tidchar, tidchar.length));
                    et.setUserData(ByteUtil.toHexString(tidchar, tidchar.length));
                    et.setText(ByteUtil.toAsciiString(tidchar, tidchar.length));
                }
                // With the example's 14-char field and epcLength 6, chars 0 to 11 become the EPC
                // and chars 12 and 13 the TID, and the CRC is computed from the EPC hex. A field
                // shorter than 12 chars sets no EPC, TID or text.
                if (epcThis.length >= epcLenth) {
                    char[] epcchar = Arrays.copyOfRange(epcThis, 0, epcLenth);
                    et.setEpc(ByteUtil.toHexString(epcchar, epcchar.length));
                    et.setText(ByteUtil.toAsciiString(epcchar, epcchar.length));
                    et.setCrc(CodeUtil.checksum(et.getEpc()));
                }
                // In both branches, epcStart and epcEnd now span the two chars just after the EPC
                // field; in the example these are chars 19 and 20.
                epcStart = epcEnd;
                epcEnd = epcStart + 2;
            } else {
                et.setEpc("");
                epcEnd = epcStart + 2;
            }
            // epcThis is reused for the two antenna chars, chars 21 and 22 in the example,
            // combined low byte first, so 0x01 then 0x00 gives antenna "1".
            epcThis = Arrays.copyOfRange(receiveBuffer, epcEnd, epcEnd + 2);
            char[] pcchar = Arrays.copyOfRange(receiveBuffer, epcStart, epcEnd);
            // Chars 1 and 2 are stored as the PC, and chars 3 up to n as reserved hex and text. A
            // count n below 2 puts the range start past its end, so copyOfRange throws and the
            // frame is dropped as null.
            char[] rssichar = Arrays.copyOfRange(receiveBuffer, 1, 2 + 1);
            char[] crcchar = Arrays.copyOfRange(receiveBuffer, 3, 1 + rssiLength);
            int antennaHigh = (epcThis[1] & 0xff) << 8;
            String antenna = "" + (epcThis[0] & 0xff | antennaHigh);
            String pc = ByteUtil.toHexString(pcchar, pcchar.length);
            String rssi = ByteUtil.toHexString(rssichar, rssichar.length);
            String crc = ByteUtil.toHexString(crcchar, crcchar.length);

            // The hex text of the two chars after the EPC field is parsed in base 16 and turned
            // into a level by (65535 - raw) / 10. FE0C is 65036, which gives 49.9 and "-49.90".
            // Results outside the open range 0 to 200 give "N/A", and text that does not parse
            // throws, so the frame is dropped.
            int rawRssi = Integer.parseInt(pc, 16);
            float rssifloat = (65535 - rawRssi) / 10.0f;
            String rssiStr = "N/A";
            if (rssifloat < 200 && rssifloat > 0) {
                rssiStr = "-" + new DecimalFormat("##0.00").format(rssifloat);
            }
            et.setAntenna(antenna);
            et.setRssi(rssiStr);
            et.setPc(rssi);
            et.setReserved(crc);
            et.setReservedText(ByteUtil.toAsciiString(crcchar, crcchar.length));

            if(convertData)
            {
                et.setUserData(et.getUserData());
                et.setTid(et.getEpc());
                et.setEpc(null);
            }

            return et;
        } catch (Exception e) {
            Log.e("CW_ERR", "exception=" + e.toString() + "  data=" + ByteUtil.toHexString(receiveBuffer, length));
            return null;
        }
    }
    /**
     * Time of the last frame with a tag ID that InventoryThread handed out, starting at
     * construction; the thread uses it to keep polling for 2000 ms after the inventory flag drops.
     */
    private long lastReceiveTime = SystemClock.elapsedRealtime();
    final private int activeLevel = 1;
    final private int inactiveLevel = 0;
    /**
     * Background poller started by startInventoryTag2 and stopped only through
     * stopInventoryThread. It reads the reader's fields without taking the reader's lock, but
     * readTag is synchronized, so each poll in the non-continuous branch waits for other
     * synchronized calls to finish.
     */
    class InventoryThread extends Thread {
        boolean stopped = false;
        /**
         * Monitor for the idle wait in run, so shutdown can wake the thread at once instead of
         * after the 100 ms timeout.
         */
        Object lock = new Object();


        /**
         * Parses the same frame header as readTag but skips the EPC and reads the two chars after
         * it as a masked big-endian value. An empty read, or a level outside the open range 0 to
         * 100, returns null. Example: 0xFE then 0x0C gives 65036, and so 49.9 before formatting.
         */
        private String readRssi() {
            for (int i = 0; i < receiveBuffer.length; i++) {
                receiveBuffer[i] = 0;
            }

            char[] data = receiveBuffer;
            int length = getDeviceApi().UHFGetReceived_EX2(data);
            if (length <= 0) {
                return null;
            }

            int rssiLength = data[0];
            int epcStart = 3 + rssiLength;
            int epcEnd = (data[1 + rssiLength] << 8 | data[2 + rssiLength]) + epcStart;
            char[] epcThis;
            if ((epcEnd - epcStart) > 0) {
                epcStart = epcEnd;
                epcEnd = epcStart + 2;
            } else {
                epcEnd = epcStart + 2;
            }
            String rssi;
            epcThis = Arrays.copyOfRange(data, epcStart, epcEnd);
            int rssData = (epcThis[0] & 0xff) << 8 | epcThis[1] & 0xff;
            float rssif = (65535 - rssData) / 10.0f;
            if (rssif < 100 && rssif > 0) {
                rssi = "-" + FormatUtil.formatFloat(2, rssif);
            } else {
                return null;
            }
            return rssi;
        }

        /**
         * The flag is set before notifying, so a thread woken from lock.wait sees it at the loop
         * check and exits; a thread inside readTag or a sleep exits once that step ends.
         */
        private void shutdown() {
            stopped = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            Log2.debug(TAG, "start InventoryThread!");

            // loop until we get the "stop" signal
            while (!stopped) {
                // if we are in continuous mode, we are only interested in the rssi
                if (continuousMode) {
                    // read the rssi
                    String rs = readRssi();
                    if (rs != null) {

                        FormatUtil.formatFloat(2, Float.parseFloat(rs));

                        // the handler is never assigned, so this throws a NullPointerException
                        synchronized (handler) {
                            handler.hasMessages(inactiveLevel);
                        }
                    } else {
                        // Nothing was read, so the loop waits 10 ms before polling again instead
                        // of spinning.
                        SystemClock.sleep(10);
                    }
                } else {
                    // read the current tag
                    TagReadEvent tag = readTag();

                    // check if inventory has stopped and for how much time
                    if (!isInventoryRunning() && (SystemClock.elapsedRealtime() - lastReceiveTime) > 2000) {
                        // Inventory has stopped and no tag has arrived for over 2000 ms, so the
                        // thread idles in 100 ms waits on lock, which shutdown cuts short. Until
                        // those 2000 ms pass, frames still arriving after the stop keep being
                        // delivered.
                        try {
                            synchronized (lock) {
                                lock.wait(100);
                            }
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                    } else if (tag != null && !TextUtils.isEmpty(tag.getTagId())) {
                        // Only frames with a non-empty tag ID refresh the timer and reach the
                        // callback. The callback runs on this thread, so a slow handler delays the
                        // next poll.
                        lastReceiveTime = SystemClock.elapsedRealtime();

                        // give the tag we read the listener
                        if (tagCallback != null) {
                            tagCallback.onTagRead(tag);
                        }
                    } else {
                        // add a small delay
                        SystemClock.sleep(10);
                    }
                }
            }
            Log2.debug(TAG, "end InventoryThread!");
        }
    }
    /**
     * Signals the thread and drops the reference without waiting for it to end; the next start
     * then creates a new thread.
     */
    private void stopInventoryThread() {
        if (inventoryThread != null) {
            inventoryThread.shutdown();
            inventoryThread = null;
        }
    }


    /*
    Set the EPC mode (EPC only)
     */

    @Override
    public synchronized boolean setInventoryReadEpc() {
        // Mode 0x00 with zero lengths; a non-zero return is logged and reported as false.
        int resultSetEPCUserModeCode = getDeviceApi().UHFSetEPCUserMode((char) 0x00, 0, 0, 0);
        if (resultSetEPCUserModeCode == 0)
        {
            return true;
        } else {
            Log.e(TAG, "setEPCUSERMode() err :" + resultSetEPCUserModeCode);
            return false;
        }
    }


    /*
    Set the EPC and TID mode (EPC and TID)
     */
    @Override
    public boolean setInventoryReadTid() {
        // Same call as setInventoryReadEpc with mode 0x01.
        int resultSetEPCUserModeCode = getDeviceApi().UHFSetEPCUserMode((char) 0x01, 0, 0, 0);
        if (resultSetEPCUserModeCode == 0) {
            return true;
        } else {
            Log.e(TAG, "setEPCAndTIDMode() err :" + resultSetEPCUserModeCode);
            return false;
        }
    }

    /*
     * Set the EPC and TID user mode (EPC, EPC user, TID, User)
     */
    @Override
    public synchronized boolean setInventoryReadUser(int lengthEPC, int lengthTID) {

        // Mode 0x02 passes the caller's EPC and TID lengths unchecked as the second and third
        // arguments.
        int code = getDeviceApi().UHFSetEPCUserMode((char) 0x02, lengthEPC, lengthTID, 0);
        if (code == 0) {
            return true;
        } else {
            Log.e(TAG, "setEPCAndTIDUserMode() err :" + code);
            return false;
        }
    }
    @Override
    public boolean killTagAdvanced(String password, int selectParam, int targetParam, int dataLen, String dataString) {
        if (ByteUtil.isBlank(password)) {
            return false;
        }
        // Same rule as lockMemory: "00" is sent unless dataLen is positive, and then dataString
        // needs at least dataLen / 8 rounded up hex pairs. dataLen is later narrowed to char, so
        // values above 65535 wrap.
        String paramPassword = "00";
        if (dataLen > 0) {
            if (ByteUtil.isBlank(dataString)) {
                return false;
            }
            int reg = (dataLen % 8 == 0 ? 0 : 1);
            int len = dataLen / 8 + reg;
            if (dataString.replace(" ", "").length() / 2 < len) {
                return false;
            } else {
                paramPassword = dataString;
            }
        }
        char[] paramdata = ByteUtil.hexToChars(password);
        char[] enddata = ByteUtil.hexToChars(paramPassword);
        return DeviceAPI.a().UHFKillTagEx(paramdata, (char) selectParam, targetParam, (char) dataLen, enddata) == 0;
    }

    /**
     * When true, startInventoryTag2 starts the thread even without a callback, and the thread
     * takes its readRssi branch; free() clears it.
     */
    private boolean continuousMode = false;
    private int readCount = 0;

    // Handler for rssi updates in continuous mode; never assigned
    private abstract class ReaderHandler extends Handler {

    }
    private ReaderHandler handler;

    @Override
    public boolean setInventoryFilter(int memoryBank, int startAddr, int dataLen, String data) {
        // A negative dataLen or startAddr returns false without any module call. With dataLen 0,
        // the caller's data is replaced by "00"; otherwise the data needs at least dataLen / 8
        // rounded up hex pairs, so dataLen 96 needs 12 pairs.
        if (dataLen >= 0 && startAddr >= 0) {
            if (dataLen > 0) {
                if (ByteUtil.isBlank(data)) {
                    return false;
                }
                int reg = (dataLen % 8 == 0 ? 0 : 1);
                int len = dataLen / 8 + reg;
                if (data.replace(" ", "").length() / 2 < len) {
                    return false;
                }
            } else {
                data = "00";
            }
            char[] filterData = ByteUtil.hexToChars(data);
            int result = getDeviceApi().UHFSetFilter_Ex((char) 0, (char) memoryBank, startAddr, dataLen, filterData);
            if (result == 0) {
                return true;
            }
            Log.e(TAG, "setFilter() err :" + result);
        }
        return false;
    }

    @Override
    public ReaderConfig getConfig() {
        if (debug) {
            Log.i(TAG, "GetGen2()=========");
        }
        // Char 0 of the reply is a status, 0 meaning success, char 1 is a payload length and the
        // payload starts at char 2; the debug log reads chars 0 to 15 directly.
        char[] readGet = getDeviceApi().GetGen2();
        char error = 0x0;
        if (readGet[0] == error) {
            if (debug) {
                Log.i(TAG, "result data[0]=" + (int) readGet[0] + "leng data[1]=" + (int) readGet[1] +
                        "target data[2]=" + (int) readGet[2] + ",action data[3]=" + (int) readGet[3] + ",t data[4]=" + (int) readGet[4] + ",q data[5]=" + (int) readGet[5] + ",startQ data[6]=" + (int) readGet[6] + ",minQ data[7]=" + (int) readGet[7]
                        + ",maxQ data[8]=" + (int) readGet[8] + ",dr data[9]=" + (int) readGet[9] + ",coding data[10]=" + (int) readGet[10] + ", p data[11]=" + (int) readGet[11] + ",Sel data[12]=" + (int) readGet[12]
                        + ",Session data[13]=" + (int) readGet[13] + ",g data[14]=" + (int) readGet[14] + ",linkFrequency data[15]=" + (int) readGet[15]);
            }
            // The payload needs at least 14 chars, mapped in order to target through
            // linkFrequency; a shorter one makes the indexing below throw
            // ArrayIndexOutOfBoundsException, which this method does not catch.
            char[] eprdata = Arrays.copyOfRange(readGet, 2, readGet[1] + 2);
            ReaderConfig readerConfig = new ReaderConfig();
            readerConfig.setTarget(eprdata[0]);
            readerConfig.setAction(eprdata[1]);
            readerConfig.setT(eprdata[2]);
            readerConfig.setQValue(eprdata[3]);
            readerConfig.setStartQ(eprdata[4]);
            readerConfig.setMinQ(eprdata[5]);
            readerConfig.setMaxQ(eprdata[6]);
            readerConfig.setDr(eprdata[7]);
            readerConfig.setCoding(eprdata[8]);
            readerConfig.setP(eprdata[9]);
            readerConfig.setSel(eprdata[10]);
            readerConfig.setSession(eprdata[11]);
            readerConfig.setG(eprdata[12]);
            readerConfig.setLinkFrequency(eprdata[13]);
            return readerConfig;
        } else {
            if (debug) {
                Log.i(TAG, "error=" + readGet[0]);
            }
            return null;
        }
    }


    @Override
    public String readTag(String password, int selectParam, int startAddr, int dataLen) {
        // Only the password is checked here. The read then goes through readData2 with memory bank
        // 0x01, address 0, word count 0 and conditional "00", and the caller's selectParam,
        // startAddr and dataLen are passed through.
        String data = null;
        if (ByteUtil.isBlank(password)) {
            return null;
        }
        if (!ByteUtil.isHex(password)) {
            return null;
        }

        data = readData2(password, 0x01, 0x00, 0x00, "00", selectParam, startAddr, dataLen);
        return data;
    }

    /* Block write of data to a tag memory bank
     */
    @Override
    public boolean blockWriteTagFiltered(String accessPassword, int memoryBank, int writeAddress, int writeLength, String writeData, int selectParam, int startAddr, int dataLen, String conditioanal) {

        if (ByteUtil.isBlank(accessPassword)) return false;
        if (!ByteUtil.isHex(accessPassword)) return false;
        if (ByteUtil.isBlank(conditioanal)) return false;
        if (!ByteUtil.isHex(conditioanal)) return false;
        // The access password and the conditional must both be non-blank hex. A positive
        // writeLength needs writeData with at least writeLength / 8 rounded up hex pairs; a
        // writeLength of 0 or below is sent as 0 with data "00".
        String writeData_tmp = "00";

        if (writeLength > 0) {
            if (ByteUtil.isBlank(writeData)) {
                return false;
            }
            int reg = (writeLength % 8 == 0 ? 0 : 1);
            int len = writeLength / 8 + reg;
            if (writeData.replace(" ", "").length() / 2 < len) {
                return false;
            } else {
                writeData_tmp = writeData;
            }
        } else {
            writeData_tmp = "00";
            writeLength = 0x00;
        }
        int status = getDeviceApi().UHFBlockWriteData(ByteUtil.hexToChars(accessPassword),
                (char) memoryBank, writeAddress, writeLength, ByteUtil.hexToChars(writeData_tmp), (char) selectParam, startAddr, dataLen, ByteUtil.hexToChars(conditioanal));
        return status == 0;
    }

    @Override
    public synchronized int getRegion() {
        // Char 0 is a status, 0 meaning success, and char 1 is the module's code; a null reply or
        // a non-zero status returns -1. Example: code 4 returns 8, while code 3 is unlisted and
        // returns 3.
        char[] array = getDeviceApi().UHFGetFrequency_Ex();
        int mode = 0;
        // The module code and the public mode number are different; this table must stay the exact
        // inverse of the one in setRegion. Unknown codes pass through unchanged.
        if (array != null && array[0] == 0) {
            char code = array[1];
            switch (code) {
                case 9:
                    mode = 52;
                    break;
                case 8:
                    mode = 51;
                    break;
                case 7:
                    mode = 128;
                    break;
                case 6:
                    mode = 50;
                    break;
                case 5:
                    mode = 22;
                    break;
                case 4:
                    mode = 8;
                    break;
                case 2:
                    mode = 4;
                    break;
                case 1:
                    mode = 1;
                    break;
                case 0:
                    mode = 2;
                    break;
                default:
                    mode = code;
                    break;
            }
            return mode;
        } else {
            Log.e(TAG, "getFrequencyMode() err :" + (array == null ? null : (int) array[0]));
            return -1;
        }
    }

    @Override
    public synchronized boolean setRegion(int param) {
        int mode = 0;
        // The inverse of the getRegion table, for example public 128 becomes module code
        // 7; unlisted values are sent as they are.
        switch (param) {
            case 1:
                mode = 1;
                break;
            case 2:
                mode = 0;
                break;
            case 4:
                mode = 2;
                break;
            case 8:
                mode = 4;
                break;
            case 22:
                mode = 5;
                break;
            case 50:
                mode = 6;
                break;
            case 51:
                mode = 8;
                break;
            case 52:
                mode = 9;
                break;
            case 128:
                mode = 7;
                break;
            default:
                mode = param;
        }
        // The char cast keeps only the low 16 bits, so an unlisted param over 65535 wraps; 65537,
        // for example, is sent as 1.
        int result = getDeviceApi().UHFSetFrequency_EX((char)mode);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "setFrequencyMode() err :" + result);
            return false;
        }
    }

    @Override
    public synchronized int getTxPower() {

        // Returns char 1 of the reply unchanged when char 0 is 0; -1 means a null reply or a
        // non-zero status.
        char[] array = getDeviceApi().UHFGetPower();
        if (array != null && array[0] == 0) {
            int code = array[1];
            return code;
        } else {
            Log.e(TAG, "getPower() err :" + (array == null ? null : (int) array[0]));
            return -1;
        }
    }

    @Override
    public synchronized boolean setTxPower(int param) {
        // param is narrowed to char without a range check; a return of 0 from UHFSetPower means
        // success.
        int result = getDeviceApi().UHFSetPower((char)param);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "setPower() err :" + result);
            return false;
        }
    }

    @Override
    public boolean setConfig(ReaderConfig g2) {
        // Reads all 14 fields and narrows each to char, in the order getConfig maps them from the
        // payload; a null g2 throws NullPointerException here.
        int target = g2.getTarget();
        int action = g2.getAction();
        int t = g2.getT();
        int q = g2.getQValue();
        int startQ = g2.getStartQ();
        int minQ = g2.getMinQ();
        int maxQ = g2.getMaxQ();
        int dr = g2.getDr();
        int coding = g2.getCoding();
        int p = g2.getP();
        int sel = g2.getSel();
        int session = g2.getSession();
        int gq = g2.getG();
        int linkFrequency = g2.getLinkFrequency();
        if (debug) {
            Log.i(TAG, "target=" + target + ",action=" + action + ",t=" + t + ",q=" + q + ",startQ=" + startQ + ",minQ=" + minQ
                    + ",maxQ=" + maxQ + ",dr=" + dr + ",coding=" + coding + ", p=" + p + ",Sel=" + sel + ",Session=" + session
                    + ",g=" + gq + ",linkFrequency=" + linkFrequency);
        }
        if (getDeviceApi().SetGen2((char)target, (char)action, (char)t, (char)q, (char)startQ, (char)minQ, (char)maxQ, (char)dr, (char)coding, (char)p, (char)sel, (char)session,
                (char)gq, (char)linkFrequency) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean writeTag(String accessPassword, int memoryBank, int writeAddress, int writeLength, String writeData) {
        // Both strings must be non-blank. The call below is positional: 0x01, 0x20, 0x00 and "00"
        // fill writeTagFiltered's memoryBank, writeAddress, writeLength and writeData, and the
        // caller's memoryBank, writeAddress, writeLength and writeData become its selectParam,
        // startAddr, dataLen and conditional, so writeData must also be hex.
        if (ByteUtil.isBlank(accessPassword)) {
            return false;
        }
        if (ByteUtil.isBlank(writeData)) {
            return false;
        }

        return writeTagFiltered(accessPassword, 0x01, 0x20, 0x00,
                "00", memoryBank, writeAddress, writeLength, writeData);
    }

    @Override
    public boolean writeTagFiltered(String accessPassword, int memoryBank, int writeAddress, int writeLength, String writeData, int selectParam, int startAddr, int dataLen, String conditional) {
        // The access password and the conditional must be non-blank hex. A positive writeLength
        // needs writeData with at least writeLength / 8 rounded up hex pairs, so writeLength 16
        // needs 2. A writeLength of 0 or below sends "00" with length 0, and dataLen is narrowed
        // to char.
        if (ByteUtil.isBlank(accessPassword)) {
            return false;
        }
        if (!ByteUtil.isHex(accessPassword)) return false;
        if (ByteUtil.isBlank(conditional)) {
            return false;
        }
        if (!ByteUtil.isHex(conditional)) return false;

        String writeData_tmp = "00";
        if (writeLength > 0) {
            if (ByteUtil.isBlank(writeData)) {
                return false;
            }

            int reg = (writeLength % 8 == 0 ? 0 : 1);
            int len = writeLength / 8 + reg;
            if (writeData.replace(" ", "").length() / 2 < len) {
                return false;
            } else {
                writeData_tmp = writeData;
            }
        } else {
            writeData_tmp = "00";
            writeLength = 0x00;
        }

        char[] paramaccessPassword = ByteUtil.hexToChars(accessPassword);
        char[] endwriteData = ByteUtil.hexToChars(writeData_tmp);
        char[] paramconditioanal = ByteUtil.hexToChars(conditional);
        boolean status = getDeviceApi().UHFWriteData_Ex2(paramaccessPassword, (char) memoryBank, writeAddress, writeLength, endwriteData, (char) selectParam, startAddr, (char) dataLen, paramconditioanal) == 0;
        return status;
    }

    @Override
    public String readData2(String accessPassword, int memoryBank, int readAddress, int wordCount, String conditional, int selectParam, int startAddr, int dataLen) {
        // The password and the conditional must be non-blank hex. With wordCount above 0, the
        // conditional is also the data sent and needs at least wordCount / 8 rounded up hex pairs;
        // otherwise "00" is sent and wordCount is forced to 0.
        String data = null;
        if (ByteUtil.isBlank(accessPassword)) {
            return null;
        }
        if (!ByteUtil.isHex(accessPassword)) return null;
        if (ByteUtil.isBlank(conditional)) {
            return null;
        }
        if (!ByteUtil.isHex(conditional)) return null;
        String readPassword = "00";
        if (wordCount > 0) {
            if (ByteUtil.isBlank(conditional)) {
                return null;
            }
            int reg = (wordCount % 8 == 0 ? 0 : 1);
            int len = wordCount / 8 + reg;
            if (conditional.replace(" ", "").length() / 2 < len) {
                return null;
            } else {
                readPassword = conditional;
            }
        } else {
            readPassword = "00";
            wordCount = 0x00;
        }
        char[] paramaccessPassword = ByteUtil.hexToChars(accessPassword);
        char[] paramconditioanal = ByteUtil.hexToChars(readPassword);
        char[] readdata = getDeviceApi().UHFReadData_Ex2(paramaccessPassword, (char) memoryBank, readAddress, wordCount, paramconditioanal, (char) selectParam, startAddr, dataLen);
        // Char 0 of the reply is the status and char 1 the length of the data that starts at char
        // 2. The data is returned as hex, and a non-zero status is logged and returns null.
        if (readdata[0] == 0) {
            char[] datas = Arrays.copyOfRange(readdata, 2, readdata[1] + 2);
            data = ByteUtil.toHexString(datas, datas.length);
        } else {
            Log.e(TAG, "readData() err :" + (int) readdata[0]);
            return null;
        }
        return data;
    }
}
