/*
 * Adapts three kinds of RFID reader (an internal module, a Bluetooth device and a USB device) to
 * the KExternalRfidAPI interface, and passes their trigger presses and tag reads on to the
 * framework's event listener. Connect picks one device by connection type, initialises it and
 * stores it both in its typed field and in reader, which every later operation checks and uses;
 * Disconnect stops any inventory and frees the device. The tag methods (read, write, kill, lock,
 * password) turn the framework's memory banks and byte offsets into device bank numbers and 16-bit
 * word units, add an optional select filter, and refuse to run while an inventory started by
 * StartInventory is active. Inventories report tags through a callback: GetTagList collects them
 * for a fixed time, while StartInventory streams them to the listener until StopInventory. Sound
 * feedback uses a static SoundPool that all instances share; Connect creates it and Disconnect
 * releases it.
 */
package app.rfid.bridge;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.KeyEvent;

import com.JOINRF.PSTK.R;
import com.sysdevsolutions.external.kclientv50.KExternalEventsHandler;
import com.sysdevsolutions.external.kclientv50.KExternalEventsInterfaceI;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPI;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPIException;
import com.sysdevsolutions.external.kclientv50.KExternalRfidTagInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import device.ble.BleDevice;
import pelbero.uhf.UhfReader;
import rfid.device.RfidDevice;
import rfid.device.UsbRfidDevice;
import rfid.model.ReaderConfig;
import rfid.model.TagReadEvent;
import rfid.reader.ConnectionCallback;
import rfid.reader.ConnectionState;
import rfid.reader.InventoryCallback;
import rfid.reader.RfidReader;
import rfid.reader.ScannerTriggerListener;

/**
 * Implements the host RFID API and also receives trigger events as a ScannerTriggerListener. Each
 * instance holds the state of one connection through its device fields, while the sound fields
 * below are static and shared.
 */
public class RfidBridge extends KExternalEventsHandler implements KExternalRfidAPI, ScannerTriggerListener {
    /**
     * Shared by every instance. initSounds creates it on each Connect, and Disconnect releases it
     * and sets it to null, so playBeep fails silently in between.
     */
    private static SoundPool soundPool;
    /**
     * Maps the bridge's own sound numbers (1 and 2) to the ids that SoundPool.load returned for
     * them.
     */
    private static HashMap<Integer, Integer> soundIds = new HashMap<>();
    private static AudioManager audioManager;
    /**
     * Last volume ratio computed by playBeep, from 0 to 1.
     */
    private static float volumeLevel;
    /**
     * Framework listener for tag and trigger events. It is set at the end of a successful Connect
     * and cleared by Disconnect.
     */
    private KExternalEventsInterfaceI eventsListener = null;
    /**
     * Monitor on which Connect waits for the Bluetooth CONNECTED callback.
     */
    private final Object connectLock = new Object();
    /**
     * Holds -1 while a Bluetooth connection is pending and 0 once onConnectionChanged has seen
     * CONNECTED. Connect reads it after waking to tell a real signal apart from a timeout.
     */
    private final AtomicInteger connectResult = new AtomicInteger(0);

    /**
     * True while the bridge means to stay connected over Bluetooth. The reconnect thread checks
     * it, so nothing reconnects once Disconnect or a Connect timeout has cleared it.
     */
    boolean connected = false;
    boolean keepAlive = false;

    private final Object stateLock = new Object();
    private final AtomicInteger eventCounter = new AtomicInteger(0);
    private String readerAddress = "";
    /**
     * Set by StartInventory and cleared by StopInventory, Disconnect and inventory start failures.
     * While it is true, GetTagList and the tag access methods refuse to run; once it turns false,
     * the streaming callback drops further reads.
     */
    private boolean inventoryActive = false;
    /**
     * Affects only the beep in StartInventory. It is read and written as the BeepEnabled
     * parameter.
     */
    private boolean beepEnabled = true;
    /**
     * Connect sets the device field that matches its connection type. The TxPower parameter and
     * the freeing code reach each device through these typed fields.
     */
    private UhfReader internalDevice = null;
    private BleDevice bluetoothDevice = null;
    private UsbRfidDevice usbDevice = null;
    /**
     * Common view of whichever device Connect set up. It is null before Connect succeeds and after
     * Disconnect, and every API method checks it first.
     */
    private RfidReader reader = null;

    /**
     * Called from the callback passed to the Bluetooth connect call, and only a CONNECTED state
     * has any effect. It records success, wakes Connect, and then swaps in a callback that handles
     * only later disconnections.
     */
    private void onConnectionChanged(ConnectionState state) {
        if (state == ConnectionState.CONNECTED) {
            if (this.connectLock != null) {
                // The result is set before notify. Connect therefore reads 0 and skips the timeout
                // error whether it is already waiting or has not yet reached its wait.
                this.connectResult.set(0);
                synchronized (this.connectLock) {
                    this.connectLock.notify();
                }
            }
            // The replacement callback no longer forwards to this method, so CONNECTED states
            // after a reconnect change nothing here. The swap happens only while connected is
            // still true.
            if (this.bluetoothDevice != null && this.connected) {
                // Reconnect automatically while the bridge is still meant to be connected
                this.bluetoothDevice.setConnectionCallback(new ConnectionCallback() {
                    public void onConnectionChanged(ConnectionState state2, Object obj) {
                        if (state2 == ConnectionState.DISCONNECTED && RfidBridge.this.bluetoothDevice != null) {
                            // Reconnecting runs on a new thread so that the device's callback
                            // returns at once instead of blocking on the reconnect.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again inside the thread, because Disconnect may have
                                    // cleared the flag after the disconnection was reported.
                                    if (RfidBridge.this.connected) {
                                        RfidBridge.this.bluetoothDevice.reconnect(RfidBridge.this.readerAddress);
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        }
    }

    /**
     * Switches radio power on the Bluetooth and USB devices only and leaves the internal device
     * unchanged. GetTagList, StartInventory and the tag access methods call it with false just
     * before they talk to tags.
     */
    private void setRadioPower(boolean on) {
        RfidDevice rfidDevice = this.bluetoothDevice;
        if (rfidDevice != null) {
            rfidDevice.setRadioPower(on);
        }
        if (this.usbDevice != null) {
            this.usbDevice.setRadioPower(on);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so all of
     * these give 0. A setting such as QValue given as a non-number is therefore applied as 0
     * rather than rejected.
     */
    private static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Calls release only when a pool exists, so it also copes with a pool that was never created
     * or is already released. Any error is swallowed.
     */
    public static void releaseSoundPool() {
        try {
            if (soundPool != null) {
                soundPool.release();
            }
            // Nulling the field makes later playBeep calls fail inside their own catch instead of
            // using a released pool.
            soundPool = null;
        } catch (Exception e) {
        }
    }

    /**
     * Builds a fresh pool on every Connect. Any failure is swallowed, so Connect still succeeds,
     * just without sounds.
     */
    public static void initSounds(Context context) {
        try {
            // Up to 10 simultaneous streams on the music stream. Sound ids 1 and 2 are the
            // keys used by playBeep.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
            // The last argument to load is the sound's priority.
            soundIds.put(1, soundPool.load(context, R.raw.barcodebeep, 1));
            soundIds.put(2, soundPool.load(context, R.raw.serror, 1));
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
        }
    }

    /**
     * Plays a sound at the current music-stream volume as a fraction of its maximum; for example,
     * volume 10 out of a maximum of 15 plays at about 0.67 on both channels. Any error is
     * swallowed, such as a missing pool, a missing audio manager, or an unknown sound number whose
     * null id cannot be unboxed.
     */
    public static void playBeep(int soundID) {
        try {
            float streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / streamMaxVolume;
            // The arguments are priority 1, no loop (0) and normal playback rate (1.0).
            soundPool.play(soundIds.get(soundID), volumeLevel, volumeLevel, 1, 0, 1.0f);
        } catch (Exception e) {
        }
    }

    /**
     * Opens one reader according to type and makes it the active reader. For Bluetooth it blocks
     * the calling thread for up to 35 s until the device reports CONNECTED. On any failure it
     * frees every device field that is set, clears reader and rethrows with the original message.
     */
    @Override
    public void Connect(Context context, Activity currentActivity, KExternalRfidAPI.ConnectionType type, String rfidConnectionIdentifier, String rfidAddressFilter, KExternalEventsInterfaceI eventsHandler) throws KExternalRfidAPIException {
        try {
            // The internal module comes from UhfReader.getInstance and is set up with init2. There
            // is no connection wait for it, and it is not registered for trigger events here.
            if (type == KExternalRfidAPI.ConnectionType.INTERNAL) {
                this.internalDevice = UhfReader.getInstance();
                if (this.internalDevice == null) {
                    throw new KExternalRfidAPIException("Unable to obtain RFID device instance!");
                } else if (!this.internalDevice.init2()) {
                    throw new KExternalRfidAPIException("Unable to initialize RFID device module!");
                } else {
                    this.reader = this.internalDevice;
                }
            } else if (type == KExternalRfidAPI.ConnectionType.BLUETOOTH) {
                // On Android 12 (API 31) and later, the BLUETOOTH_CONNECT runtime permission is
                // requested through the events handler passed in, and Connect fails if it is not
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !eventsHandler.RequestAndroidPermission("android.permission.BLUETOOTH_CONNECT")) {
                    throw new KExternalRfidAPIException("App does not have bluetooth connect permission!");
                }
                // Kept so the reconnect thread can reconnect to the same identifier.
                this.readerAddress = rfidConnectionIdentifier;
                this.bluetoothDevice = BleDevice.getInstance();
                if (this.bluetoothDevice == null) {
                    throw new KExternalRfidAPIException("Unable to obtain RFID device instance!");
                } else if (!this.bluetoothDevice.init(context)) {
                    throw new KExternalRfidAPIException("Unable to initialize RFID device module!");
                } else {
                    // -1 marks a pending connection until the callback reports CONNECTED
                    this.connectResult.set(-1);
                    // Set before connect so that the CONNECTED callback installs the
                    // auto-reconnect callback.
                    this.connected = true;
                    // The callback may fire on another thread, perhaps before this thread reaches
                    // the synchronized block. The result counter covers that order.
                    this.bluetoothDevice.connect(rfidConnectionIdentifier, new ConnectionCallback() {
                        @Override
                        public void onConnectionChanged(ConnectionState state, Object obj) {
                            RfidBridge.this.onConnectionChanged(state);
                        }
                    });
                    synchronized (this.connectLock) {
                        try {
                            // Waits at most 35000 ms (35 s) for the CONNECTED callback, unless it
                            // has come already. An interrupt also ends the wait early, and then
                            // the result counter alone decides whether Connect succeeds.
                            if (this.connectResult.get() < 0) {
                                this.connectLock.wait(35000);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // A value still at -1 means no CONNECTED report came within the wait.
                    // connected is cleared and the callback removed so that a late event cannot
                    // start reconnecting, and the catch below disconnects and frees the device.
                    if (this.connectResult.get() < 0) {
                        this.connected = false;
                        this.bluetoothDevice.setConnectionCallback(null);
                        throw new KExternalRfidAPIException("Timeout waiting for connection!");
                    }
                    // The bridge becomes the trigger listener before eventsListener is set at the
                    // end of Connect, so early trigger events are dropped.
                    this.bluetoothDevice.setTriggerListener(this);
                    try {
                        // A failure to enable the device is ignored, and the connection still
                        // counts as established.
                        this.bluetoothDevice.setEnabled(true);
                    } catch (Exception e2) {
                    }
                    this.reader = this.bluetoothDevice;
                }
            } else if (type == KExternalRfidAPI.ConnectionType.USB) {
                // The USB device is initialised without waiting for any connection callback.
                this.usbDevice = UsbRfidDevice.getInstance();
                if (this.usbDevice == null) {
                    throw new KExternalRfidAPIException("Unable to obtain RFID device instance!");
                } else if (!this.usbDevice.init(context)) {
                    throw new KExternalRfidAPIException("Unable to initialize RFID device module!");
                } else {
                    this.usbDevice.setTriggerListener(this);
                    this.reader = this.usbDevice;
                }
            } else {
                throw new KExternalRfidAPIException("Unsupported connection type specified.");
            }
            // Reached only after a device was set up, so sounds are never loaded for a failed
            // Connect.
            initSounds(context);
            this.eventsListener = eventsHandler;
            // A new connection starts with no streaming inventory, so the tag operations are
            // allowed.
            this.inventoryActive = false;
        } catch (Exception e3) {
            // Frees every device field that is set, including one left from an earlier connection.
            // A failure while freeing is ignored, so the caller sees the original error.
            try {
                if (this.internalDevice != null) {
                    this.internalDevice.free();
                    this.internalDevice = null;
                }
                if (this.bluetoothDevice != null) {
                    this.bluetoothDevice.disconnect();
                    this.bluetoothDevice.free();
                    this.bluetoothDevice = null;
                }
                if (this.usbDevice != null) {
                    this.usbDevice.free();
                    this.usbDevice = null;
                }
            } catch (Exception e4) {
            }
            this.reader = null;
            // Every error, including this method's own KExternalRfidAPIException, is wrapped again
            // with only its message.
            throw new KExternalRfidAPIException(e3.getMessage());
        }
    }

    /**
     * Tears down the active connection in a fixed order: stop a running inventory, drop the
     * listener and sounds, then free the device.
     */
    @Override
    public void Disconnect(Context context, String options) throws KExternalRfidAPIException {
        try {
            // A failing stop is ignored so that the rest of the teardown still runs.
            if (this.reader != null && this.inventoryActive) {
                this.reader.stopInventory();
            }
        } catch (Exception e) {
        }
        this.inventoryActive = false;
        // Cleared before the Bluetooth device is touched, so a reconnect thread that has already
        // started sees false and does not reconnect.
        this.connected = false;
        this.eventsListener = null;
        releaseSoundPool();
        try {
            if (this.internalDevice != null) {
                this.internalDevice.free();
                this.internalDevice = null;
            }
            if (this.bluetoothDevice != null) {
                // The callback is removed before disconnect, so the DISCONNECTED event that
                // follows cannot start the auto-reconnect thread.
                this.bluetoothDevice.setConnectionCallback(null);
                this.bluetoothDevice.disconnect();
                this.bluetoothDevice.free();
                this.bluetoothDevice = null;
            }
            if (this.usbDevice != null) {
                this.usbDevice.free();
                this.usbDevice = null;
            }
            this.reader = null;
        } catch (Exception e2) {
            // If freeing fails, the device fields after the failing one stay set and reader is not
            // cleared.
            throw new KExternalRfidAPIException(e2.getMessage());
        }
    }

    /**
     * Parameter names match case-insensitively, and values come back as decimal strings. A
     * connected reader is required even for BeepEnabled, which lives only in this object.
     */
    @Override
    public String GetReaderParameter(Context context, String parameterName, String parameters) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else {
            try {
                if (parameterName.equalsIgnoreCase("QValue")) {
                    return String.valueOf(this.reader.getConfig().getQValue());
                }
                if (parameterName.equalsIgnoreCase("Session")) {
                    return String.valueOf(this.reader.getConfig().getSession());
                }
                if (parameterName.equalsIgnoreCase("BeepEnabled")) {
                    return this.beepEnabled ? "1" : "0";
                }
                // Taken from the first device field that is set, in the order internal, Bluetooth,
                // USB, and 0 when none is set.
                if (parameterName.equalsIgnoreCase("TxPower")) {
                    if (this.internalDevice != null) {
                        return String.valueOf(this.internalDevice.getTxPower());
                    }
                    if (this.bluetoothDevice != null) {
                        return String.valueOf(this.bluetoothDevice.getTxPower());
                    }
                    return String.valueOf(this.usbDevice != null ? this.usbDevice.getTxPower() : 0);
                } else if (parameterName.equalsIgnoreCase("Region")) {
                    return String.valueOf(this.reader.getRegion());
                } else {
                    // Thrown inside the try, so the catch wraps it again with the same message.
                    throw new KExternalRfidAPIException("Getting parameter " + parameterName + " not supported!");
                }
            } catch (Exception e) {
                throw new KExternalRfidAPIException(e.getMessage());
            }
        }
    }

    /**
     * Runs one blocking inventory for about 3 s and returns each distinct tag it finds. It refuses
     * to run while a streaming inventory from StartInventory is active. Any device inventory still
     * running is stopped and the filter reset first, and the filter is reset again on both the
     * success and the error path.
     */
    @Override
    public List GetTagList(Context context, final KExternalRfidAPI.MemoryBank filterBank, final String filterData, int filterOffsetBits, int filterSizeBits, final KExternalRfidAPI.MemoryBank readBank, final int readOffset, final int readSize, String options) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else if (this.inventoryActive) {
            throw new KExternalRfidAPIException("Cannot execute this function while inventory is running!");
        } else {
            try {
                if (this.reader.isInventoryRunning()) {
                    this.reader.stopInventory();
                }
                // EPC bank with offset 0 and length 0 is the same unfiltered setting that
                // MemoryBank.NONE uses, so a filter from an earlier call does not carry over.
                this.reader.setInventoryFilter(1, 0, 0, "00");
            } catch (Exception e) {
            }
            try {
                // Only bank choices that an inventory can return are accepted; other values, such
                // as Reserved or EPC, are rejected.
                if (!(readBank == KExternalRfidAPI.MemoryBank.EPCID || readBank == KExternalRfidAPI.MemoryBank.TID || readBank == KExternalRfidAPI.MemoryBank.USER || readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_TID || readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_USER)) {
                    throw new KExternalRfidAPIException("Inventory only supports returning EPCID, TID, UserMemory or both!");
                }
                boolean MatchFilterMask = true;
                // The framework's banks map to the device bank numbers Reserved 0, EPC 1, TID 2
                // and USER 3, and any other filter bank is rejected.
                if (filterBank == KExternalRfidAPI.MemoryBank.NONE) {
                    this.reader.setInventoryFilter(1, 0, 0, "00");
                } else {
                    int membank = 0;
                    if (filterBank != KExternalRfidAPI.MemoryBank.Reserved) {
                        if (filterBank == KExternalRfidAPI.MemoryBank.EPC) {
                            membank = 1;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.TID) {
                            membank = 2;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.USER) {
                            membank = 3;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.EPCID) {
                            // EPCID filters start after the 32 bits of CRC and PC in the EPC bank
                            membank = 1;
                            filterOffsetBits += 32;
                            // A size of 0 means the whole filter. For example, a 24-character hex
                            // filter gives 24 / 2 = 12 bytes, or 96 bits, matched from bit 32.
                            // Integer division drops an odd trailing hex digit.
                            if (filterSizeBits == 0) {
                                filterSizeBits = (filterData.length() / 2) * 8;
                            }
                        } else {
                            throw new KExternalRfidAPIException("Inventory filter memory bank specified!");
                        }
                    }
                    // A false result from the device becomes the "Unable to apply filter" error
                    // below.
                    MatchFilterMask = this.reader.setInventoryFilter(membank, filterOffsetBits, filterSizeBits, filterData);
                }
                if (!MatchFilterMask) {
                    throw new KExternalRfidAPIException("Unable to apply filter!");
                }
                // The device is set up for one extra read: TID for both TID choices, user memory
                // with the given offset and size for both USER choices, and EPC alone otherwise.
                if (readBank == KExternalRfidAPI.MemoryBank.TID || readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_TID) {
                    this.reader.setInventoryReadTid();
                } else if (readBank == KExternalRfidAPI.MemoryBank.USER || readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_USER) {
                    this.reader.setInventoryReadUser(readOffset, readSize);
                } else {
                    this.reader.setInventoryReadEpc();
                }
                setRadioPower(false);
                // Both are filled from the inventory callback. The set keeps only the first read
                // of each tagID and readValue pair.
                final List<KExternalRfidTagInformation> rc = new ArrayList<>();
                final HashSet<String> dedupe = new HashSet<>();
                this.reader.setInventoryCallback(new InventoryCallback() {
                    @Override
                    public void onTagRead(TagReadEvent tagReadEvent) {
                        KExternalRfidTagInformation obj = new KExternalRfidTagInformation();
                        // TID-only and USER-only reads put the read data in tagID and leave
                        // readValue unset.
                        if (readBank == KExternalRfidAPI.MemoryBank.TID) {
                            obj.tagID = tagReadEvent.getTid();
                        } else if (readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_TID) {
                            obj.tagID = tagReadEvent.getEpc();
                            obj.readValue = tagReadEvent.getTid();
                            // For EPCID_AND_TID, the TID text is cut to readSize characters
                            // starting at readOffset; with a 24-character TID, offset 4 and size 8
                            // keep characters 4 to 11. An offset past the end gives an empty
                            // value, and a size larger than what remains leaves the tail uncut.
                            if (readOffset > 0) {
                                try {
                                    obj.readValue = obj.readValue.substring(readOffset);
                                } catch (Exception e) {
                                    obj.readValue = "";
                                }
                            }
                            try {
                                obj.readValue = obj.readValue.substring(0, readSize);
                            } catch (Exception e2) {
                            }
                        } else if (readBank == KExternalRfidAPI.MemoryBank.USER) {
                            obj.tagID = tagReadEvent.getUserData();
                        } else if (readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_USER) {
                            obj.tagID = tagReadEvent.getEpc();
                            obj.readValue = tagReadEvent.getUserData();
                        } else {
                            obj.tagID = tagReadEvent.getEpc();
                        }
                        obj.antennaID = tagReadEvent.getAntennaId();
                        try {
                            // An RSSI that is missing or not a number is reported as 0.
                            obj.rssi = Double.parseDouble(tagReadEvent.getRssi());
                        } catch (Exception e3) {
                            obj.rssi = 0.0d;
                        }
                        // For single-bank reads readValue is null, so the key ends in ";null" and
                        // two reads with the same tagID count as one.
                        String key = obj.tagID + ";" + obj.readValue;
                        if (!dedupe.contains(key)) {
                            dedupe.add(key);
                            rc.add(obj);
                        }
                    }
                });
                if (this.reader.startInventory()) {
                    // Collect tags for a fixed period, then stop the inventory
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e2) {
                    }
                    // If the device still reports a running inventory after 100 ms, the stop is
                    // repeated.
                    if (this.reader.isInventoryRunning()) {
                        this.reader.stopInventory();
                    }
                    try {
                        Thread.sleep(100);
                        if (this.reader.isInventoryRunning()) {
                            this.reader.stopInventory();
                        }
                    } catch (Exception e3) {
                    }
                    // The callback set above stays installed; only the filter is reset before
                    // returning.
                    this.reader.setInventoryFilter(1, 0, 0, "00");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e4) {
                    }
                    return rc;
                }
                // Reached only when startInventory returns false. The catch below resets the
                // filter before rethrowing.
                throw new KExternalRfidAPIException("StartInventory failed to initialize inventory operation!");
            } catch (Exception e5) {
                try {
                    this.reader.setInventoryFilter(1, 0, 0, "00");
                } catch (Exception e6) {
                }
                throw new KExternalRfidAPIException(e5.getMessage());
            }
        }
    }

    /**
     * Returns 1 when the active reader reports CONNECTED and 0 otherwise. It throws when Connect
     * has not succeeded yet and after Disconnect.
     */
    @Override
    public int IsConnected(Context context, String options) throws KExternalRfidAPIException {
        int rc = 0;
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        }
        try {
            if (this.reader != null) {
                if (this.reader.getConnectionState() == ConnectionState.CONNECTED) {
                    rc = 1;
                }
            }
            return rc;
        } catch (Exception e) {
            throw new KExternalRfidAPIException(e.getMessage());
        }
    }

    /**
     * Sends a kill command with the password left-padded to 8 hex digits. Without a filter it goes
     * to whichever tag the device targets, and with a filter to tags that match it. On success,
     * tagID is empty without a filter and holds the filter data with one.
     */
    @Override
    public KExternalRfidTagInformation KillTag(Context context, String tagAddress, final KExternalRfidAPI.MemoryBank filterBank, final String filterData, int filterOffsetBits, int filterSizeBits, String killPassword) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else if (this.inventoryActive) {
            throw new KExternalRfidAPIException("Cannot execute this function while inventory is running!");
        } else {
            try {
                // Left-pad to 8 hex digits
                String adr = "00000000" + killPassword;
                // For example, "1234" becomes "00001234", and longer input keeps only its last 8
                // characters.
                String adr2 = adr.substring(adr.length() - 8);
                setRadioPower(false);
                KExternalRfidTagInformation rc = new KExternalRfidTagInformation();
                rc.tagID = "";
                boolean MatchFilterMask = true;
                if (filterBank == KExternalRfidAPI.MemoryBank.NONE) {
                    // Without a filter, the device's killTag chooses the target tag itself.
                    MatchFilterMask = this.reader.killTag(adr2);
                } else {
                    int membank = 0;
                    if (filterBank != KExternalRfidAPI.MemoryBank.Reserved) {
                        if (filterBank == KExternalRfidAPI.MemoryBank.EPC) {
                            membank = 1;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.TID) {
                            membank = 2;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.USER) {
                            membank = 3;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.EPCID) {
                            membank = 1;
                            filterOffsetBits += 32;
                            if (filterSizeBits == 0) {
                                filterSizeBits = (filterData.length() / 2) * 8;
                            }
                        } else {
                            throw new KExternalRfidAPIException("Inventory filter memory bank specified!");
                        }
                    }
                    MatchFilterMask = this.reader.killTagAdvanced(adr2, membank, filterOffsetBits, filterSizeBits, filterData);
                    rc.tagID = filterData;
                }
                if (MatchFilterMask) {
                    return rc;
                }
                throw new KExternalRfidAPIException("No tag found or error writing to tag!");
            } catch (Exception e) {
                throw new KExternalRfidAPIException(e.getMessage());
            }
        }
    }

    /**
     * Reads len bytes from offset in one memory bank, optionally picking the tag by filter, and
     * returns the device's answer as readValue. Offset and length are in bytes and must be even,
     * since the device works in 16-bit words.
     */
    @Override
    public KExternalRfidTagInformation ReadTag(Context context, KExternalRfidAPI.MemoryBank memoryBank, int offset, int len, String tagAddress, KExternalRfidAPI.MemoryBank filterBank, String filterData, int filterOffsetBits, int filterSizeBits, String accessPassword) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else if (this.inventoryActive) {
            throw new KExternalRfidAPIException("Cannot execute this function while inventory is running!");
        } else {
            String resp = null;
            try {
                int membank;
                // Only the four physical banks can be read; EPCID and the combined choices are
                // rejected as invalid.
                if (memoryBank == KExternalRfidAPI.MemoryBank.Reserved) {
                    membank = 0;
                } else if (memoryBank == KExternalRfidAPI.MemoryBank.EPC) {
                    membank = 1;
                } else if (memoryBank == KExternalRfidAPI.MemoryBank.TID) {
                    membank = 2;
                } else if (memoryBank == KExternalRfidAPI.MemoryBank.USER) {
                    membank = 3;
                } else {
                    throw new KExternalRfidAPIException("Invalid memory bank specified!");
                }
                if (offset % 2 == 1) {
                    throw new KExternalRfidAPIException("Read address must be multiple of 2!");
                } else if (len % 2 == 1) {
                    throw new KExternalRfidAPIException("Read length must be multiple of 2!");
                } else {
                    // Padded the same way as in the other tag methods: the last 8 characters of
                    // eight zeros followed by the input.
                    String adr = "00000000" + tagAddress;
                    String adr2 = adr.substring(adr.length() - 8);
                    setRadioPower(false);
                    if (filterBank == KExternalRfidAPI.MemoryBank.NONE) {
                        // Bytes become words here: offset 4 and len 8 read 4 words starting at
                        // word 2.
                        resp = this.reader.readTag(adr2, membank, offset / 2, len / 2);
                    } else {
                        int membank2 = 0;
                        if (filterBank != KExternalRfidAPI.MemoryBank.Reserved) {
                            if (filterBank == KExternalRfidAPI.MemoryBank.EPC) {
                                membank2 = 1;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.TID) {
                                membank2 = 2;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.USER) {
                                membank2 = 3;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.EPCID) {
                                membank2 = 1;
                                filterOffsetBits += 32;
                                if (filterSizeBits == 0) {
                                    filterSizeBits = (filterData.length() / 2) * 8;
                                }
                            } else {
                                throw new KExternalRfidAPIException("Inventory filter memory bank specified!");
                            }
                        }
                        resp = this.reader.readData2(adr2, membank2, filterOffsetBits, filterSizeBits, filterData, membank, offset / 2, len / 2);
                    }
                    // A null answer from the device means no tag was read.
                    if (resp != null) {
                        KExternalRfidTagInformation rc = new KExternalRfidTagInformation();
                        rc.readValue = resp;
                        return rc;
                    }
                    throw new KExternalRfidAPIException("No tag read!");
                }
            } catch (Exception e) {
                throw new KExternalRfidAPIException(e.getMessage());
            }
        }
    }

    /**
     * Always fails with a not-implemented error.
     */
    @Override
    public String SendCommand(Context context, String command, String options) throws KExternalRfidAPIException {
        throw new KExternalRfidAPIException("SendCommand not implemented on this interface!");
    }

    /**
     * Mirrors GetReaderParameter. Names match case-insensitively, and values are parsed as
     * integers, with any non-numeric value taken as 0.
     */
    @Override
    public void SetReaderParameter(Context context, String parameterName, String value, String parameters) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else {
            try {
                if (parameterName.equalsIgnoreCase("QValue")) {
                    // The whole config object is fetched, one field is changed, and the object is
                    // written back with setConfig.
                    ReaderConfig cfg = this.reader.getConfig();
                    cfg.setQValue(parseIntOrZero(value));
                    this.reader.setConfig(cfg);
                } else if (parameterName.equalsIgnoreCase("Session")) {
                    ReaderConfig cfg = this.reader.getConfig();
                    cfg.setSession(parseIntOrZero(value));
                    this.reader.setConfig(cfg);
                } else if (parameterName.equalsIgnoreCase("BeepEnabled")) {
                    // Any nonzero number turns the beep on; "0" or text that is not a number turns
                    // it off.
                    this.beepEnabled = parseIntOrZero(value) != 0;
                } else if (parameterName.equalsIgnoreCase("TxPower")) {
                    int txPower = parseIntOrZero(value);
                    // Applied to each device field that is set, in the order internal, Bluetooth,
                    // USB. The first device that reports failure ends the chain with an error.
                    if (this.internalDevice != null && !this.internalDevice.setTxPower(txPower)) {
                        throw new KExternalRfidAPIException("Error setting new power value!");
                    } else if (this.bluetoothDevice != null && !this.bluetoothDevice.setTxPower(txPower)) {
                        throw new KExternalRfidAPIException("Error setting new power value!");
                    } else if (this.usbDevice != null && !this.usbDevice.setTxPower(txPower)) {
                        throw new KExternalRfidAPIException("Error setting new power value!");
                    }
                } else if (parameterName.equalsIgnoreCase("Region")) {
                    if (!this.reader.setRegion(parseIntOrZero(value))) {
                        throw new KExternalRfidAPIException("Error setting new region value!");
                    }
                } else {
                    throw new KExternalRfidAPIException("Setting parameter " + parameterName + " not supported!");
                }
            } catch (Exception e) {
                throw new KExternalRfidAPIException(e.getMessage());
            }
        }
    }

    /**
     * Builds a lock code for one zone and one state/type pair through the reader's buildLockCode.
     * It then sends the code to a tag, optionally picked by filter.
     */
    @Override
    public KExternalRfidTagInformation SetTagLockState(Context context, KExternalRfidAPI.LockZone lockZone, String tagAddress, KExternalRfidAPI.LockState lockState, KExternalRfidAPI.LockType lockType, final KExternalRfidAPI.MemoryBank filterBank, final String filterData, int filterOffsetBits, int filterSizeBits, final String killPassword) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else if (this.inventoryActive) {
            throw new KExternalRfidAPIException("Cannot execute this function while inventory is running!");
        } else {
            try {
                // The list always holds exactly one zone value per call. The ReservedMemoryBank
                // zone and any unknown zone are rejected.
                ArrayList<Integer> bits = new ArrayList<>();
                if (lockZone == KExternalRfidAPI.LockZone.EPCMemoryBank) {
                    bits.add(48);
                } else if (lockZone == KExternalRfidAPI.LockZone.TIDMemoryBank) {
                    bits.add(64);
                } else if (lockZone == KExternalRfidAPI.LockZone.USERMemoryBank) {
                    bits.add(80);
                } else if (lockZone == KExternalRfidAPI.LockZone.AccessPassword) {
                    bits.add(32);
                } else if (lockZone == KExternalRfidAPI.LockZone.KillPassword) {
                    bits.add(16);
                } else if (lockZone == KExternalRfidAPI.LockZone.ReservedMemoryBank) {
                    throw new KExternalRfidAPIException("Locking entire reserved memory bank is not supported!");
                } else {
                    throw new KExternalRfidAPIException("Invalid memory bank specified!");
                }
                // The pair selects el: Secured with Open gives 16, Secured with Permanent 48, Open
                // with Open 32 and Open with Permanent 64. Any other lock state or lock type is
                // rejected.
                int el = 0;
                if (lockState != KExternalRfidAPI.LockState.Open) {
                    if (lockState != KExternalRfidAPI.LockState.Secured) {
                        throw new KExternalRfidAPIException("Interface requires to specify lock state!");
                    } else if (lockType == KExternalRfidAPI.LockType.Open) {
                        el = 16;
                    } else if (lockType == KExternalRfidAPI.LockType.Permanent) {
                        el = 48;
                    } else {
                        throw new KExternalRfidAPIException("Interface requires to specify lock type!");
                    }
                } else if (lockType == KExternalRfidAPI.LockType.Open) {
                    el = 32;
                } else if (lockType == KExternalRfidAPI.LockType.Permanent) {
                    el = 64;
                } else {
                    throw new KExternalRfidAPIException("Interface requires to specify lock type!");
                }
                String lock = this.reader.buildLockCode(bits, el);
                // tagAddress is padded to 8 hex digits as in the other tag methods and passed to
                // the device call together with the lock code.
                String adr = "00000000" + tagAddress;
                String adr2 = adr.substring(adr.length() - 8);
                setRadioPower(false);
                KExternalRfidTagInformation rc = new KExternalRfidTagInformation();
                rc.tagID = "";
                boolean MatchFilterMask = true;
                if (filterBank == KExternalRfidAPI.MemoryBank.NONE) {
                    MatchFilterMask = this.reader.lockTag(adr2, lock);
                } else {
                    int membank = 0;
                    if (filterBank != KExternalRfidAPI.MemoryBank.Reserved) {
                        if (filterBank == KExternalRfidAPI.MemoryBank.EPC) {
                            membank = 1;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.TID) {
                            membank = 2;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.USER) {
                            membank = 3;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.EPCID) {
                            membank = 1;
                            filterOffsetBits += 32;
                            if (filterSizeBits == 0) {
                                filterSizeBits = (filterData.length() / 2) * 8;
                            }
                        } else {
                            throw new KExternalRfidAPIException("Inventory filter memory bank specified!");
                        }
                    }
                    MatchFilterMask = this.reader.lockMemory(adr2, membank, filterOffsetBits, filterSizeBits, filterData, lock);
                    // With a filter, tagID reports the filter data rather than anything read back
                    // from the tag.
                    rc.tagID = filterData;
                }
                if (MatchFilterMask) {
                    return rc;
                }
                throw new KExternalRfidAPIException("No tag found or error set lock state in tag!");
            } catch (Exception e) {
                throw new KExternalRfidAPIException(e.getMessage());
            }
        }
    }

    /**
     * Writes the kill password and then the access password, each only when its string is not
     * empty, and each padded to 8 hex digits. If the kill password write fails, the access
     * password is not written.
     */
    @Override
    public KExternalRfidTagInformation SetTagPassword(Context context, String tagAddress, String killPassword, String accessPassword, final KExternalRfidAPI.MemoryBank filterBank, final String filterData, int filterOffsetBits, int filterSizeBits, String options) throws KExternalRfidAPIException {
        // Copied so that each password write can work out the EPCID offset from the caller's
        // original value.
        int filterOffset = filterOffsetBits;
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else if (this.inventoryActive) {
            throw new KExternalRfidAPIException("Cannot execute this function while inventory is running!");
        } else {
            try {
                String adr = "00000000" + tagAddress;
                String adr2 = adr.substring(adr.length() - 8);
                setRadioPower(false);
                KExternalRfidTagInformation rc = new KExternalRfidTagInformation();
                rc.tagID = "";
                if (!killPassword.equals("")) {
                    String kpwd = "00000000" + killPassword;
                    // The padded value always has 8 characters, so the written length
                    // kpwd2.length() / 4 is always 2 words.
                    String kpwd2 = kpwd.substring(kpwd.length() - 8);
                    boolean MatchFilterMask = true;
                    if (filterBank == KExternalRfidAPI.MemoryBank.NONE) {
                        // The kill password is written to the Reserved bank (0) starting at word
                        // 0. The access password below goes to word 2 of the same bank.
                        MatchFilterMask = this.reader.writeTag(adr2, 0, 0, kpwd2.length() / 4, kpwd2);
                    } else {
                        int membank = 0;
                        if (filterBank != KExternalRfidAPI.MemoryBank.Reserved) {
                            if (filterBank == KExternalRfidAPI.MemoryBank.EPC) {
                                membank = 1;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.TID) {
                                membank = 2;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.USER) {
                                membank = 3;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.EPCID) {
                                membank = 1;
                                filterOffset += 32;
                                if (filterSizeBits == 0) {
                                    filterSizeBits = (filterData.length() / 2) * 8;
                                }
                            } else {
                                throw new KExternalRfidAPIException("Inventory filter memory bank specified!");
                            }
                        }
                        // Filtered writes use the same target location (bank 0, word 0) as the
                        // unfiltered one.
                        MatchFilterMask = this.reader.writeTagFiltered(adr2, membank, filterOffset, filterSizeBits, filterData, 0, 0, kpwd2.length() / 4, kpwd2);
                        rc.tagID = filterData;
                    }
                    if (!MatchFilterMask) {
                        throw new KExternalRfidAPIException("No tag found or error writing to tag!");
                    }
                }
                if (!accessPassword.equals("")) {
                    String kpwd3 = "00000000" + accessPassword;
                    String kpwd4 = kpwd3.substring(kpwd3.length() - 8);
                    boolean MatchFilterMask2 = true;
                    if (filterBank == KExternalRfidAPI.MemoryBank.NONE) {
                        MatchFilterMask2 = this.reader.writeTag(adr2, 0, 2, kpwd4.length() / 4, kpwd4);
                    } else {
                        int membank2 = 0;
                        if (filterBank != KExternalRfidAPI.MemoryBank.Reserved) {
                            if (filterBank == KExternalRfidAPI.MemoryBank.EPC) {
                                membank2 = 1;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.TID) {
                                membank2 = 2;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.USER) {
                                membank2 = 3;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.EPCID) {
                                membank2 = 1;
                                // The offset is recomputed from filterOffsetBits rather than
                                // shifted again, because the kill password branch may already have
                                // added 32 to filterOffset. filterSizeBits keeps any size derived
                                // earlier.
                                filterOffset = filterOffsetBits + 32;
                                if (filterSizeBits == 0) {
                                    filterSizeBits = (filterData.length() / 2) * 8;
                                }
                            } else {
                                throw new KExternalRfidAPIException("Inventory filter memory bank specified!");
                            }
                        }
                        MatchFilterMask2 = this.reader.writeTagFiltered(adr2, membank2, filterOffset, filterSizeBits, filterData, 0, 2, kpwd4.length() / 4, kpwd4);
                        rc.tagID = filterData;
                    }
                    if (!MatchFilterMask2) {
                        throw new KExternalRfidAPIException("No tag found or error writing to tag!");
                    }
                }
                // When both strings are empty, nothing is written and an empty tagID is returned.
                return rc;
            } catch (Exception e) {
                throw new KExternalRfidAPIException(e.getMessage());
            }
        }
    }

    /**
     * Starts a continuous inventory that reports tags to the events listener until StopInventory.
     * Unlike GetTagList, it returns at once, may replace an inventory that is already running, and
     * sets inventoryActive, which blocks the other tag methods.
     */
    @Override
    public void StartInventory(Context context, final KExternalRfidAPI.MemoryBank filterBank, final String filterData, int filterOffsetBits, int filterSizeBits, final boolean deduped, KExternalRfidAPI.MemoryBank readBank, int readOffset, int readSize, String options) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else {
            try {
                // Any device inventory is stopped and the filter reset first; failures at this
                // step are ignored.
                if (this.reader.isInventoryRunning()) {
                    this.reader.stopInventory();
                }
                this.reader.setInventoryFilter(1, 0, 0, "00");
            } catch (Exception e) {
            }
            // Cleared before setup, so a failure below leaves the bridge in the not-running state.
            this.inventoryActive = false;
            try {
                if (!((readBank == KExternalRfidAPI.MemoryBank.EPCID || readBank == KExternalRfidAPI.MemoryBank.TID || readBank == KExternalRfidAPI.MemoryBank.USER || readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_TID) || readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_USER)) {
                    throw new KExternalRfidAPIException("Inventory only supports returning EPCID, TID, UserMemory or both!");
                }
                boolean MatchFilterMask = true;
                if (filterBank == KExternalRfidAPI.MemoryBank.NONE) {
                    this.reader.setInventoryFilter(1, 0, 0, "00");
                } else {
                    int membank = 0;
                    if (filterBank != KExternalRfidAPI.MemoryBank.Reserved) {
                        if (filterBank == KExternalRfidAPI.MemoryBank.EPC) {
                            membank = 1;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.TID) {
                            membank = 2;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.USER) {
                            membank = 3;
                        } else if (filterBank == KExternalRfidAPI.MemoryBank.EPCID) {
                            membank = 1;
                            filterOffsetBits += 32;
                            if (filterSizeBits == 0) {
                                filterSizeBits = (filterData.length() / 2) * 8;
                            }
                        } else {
                            throw new KExternalRfidAPIException("Inventory filter memory bank specified!");
                        }
                    }
                    MatchFilterMask = this.reader.setInventoryFilter(membank, filterOffsetBits, filterSizeBits, filterData);
                }
                if (!MatchFilterMask) {
                    throw new KExternalRfidAPIException("Unable to apply filter!");
                }
                if (readBank == KExternalRfidAPI.MemoryBank.TID || readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_TID) {
                    this.reader.setInventoryReadTid();
                } else if (readBank == KExternalRfidAPI.MemoryBank.USER || readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_USER) {
                    this.reader.setInventoryReadUser(readOffset, readSize);
                } else {
                    this.reader.setInventoryReadEpc();
                }
                setRadioPower(false);
                // A new set for each call, so with deduped each tag is reported once per
                // inventory, not once per connection.
                final HashSet<String> dedupe = new HashSet<>();
                // Set before the callback is installed so that its first reads are not dropped by
                // the inventoryActive check.
                this.inventoryActive = true;
                this.reader.setInventoryCallback(new InventoryCallback() {
                    @Override
                    public void onTagRead(TagReadEvent tagReadEvent) {
                        // Reads that arrive after StopInventory or Disconnect has cleared the flag
                        // are dropped, as are null events.
                        if (RfidBridge.this.inventoryActive && tagReadEvent != null) {
                            KExternalRfidTagInformation obj = new KExternalRfidTagInformation();
                            if (readBank == KExternalRfidAPI.MemoryBank.TID) {
                                obj.tagID = tagReadEvent.getTid();
                            } else if (readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_TID) {
                                obj.tagID = tagReadEvent.getEpc();
                                obj.readValue = tagReadEvent.getTid();
                                if (readOffset > 0) {
                                    try {
                                        obj.readValue = obj.readValue.substring(readOffset);
                                    } catch (Exception e) {
                                        obj.readValue = "";
                                    }
                                }
                                try {
                                    obj.readValue = obj.readValue.substring(0, readSize);
                                } catch (Exception e2) {
                                }
                            } else if (readBank == KExternalRfidAPI.MemoryBank.USER) {
                                obj.tagID = tagReadEvent.getUserData();
                            } else if (readBank == KExternalRfidAPI.MemoryBank.EPCID_AND_USER) {
                                obj.tagID = tagReadEvent.getEpc();
                                obj.readValue = tagReadEvent.getUserData();
                            } else {
                                obj.tagID = tagReadEvent.getEpc();
                            }
                            obj.antennaID = tagReadEvent.getAntennaId();
                            try {
                                String rssi = tagReadEvent.getRssi();
                                // RSSI text may use a comma as the decimal separator; "-55,3" is
                                // parsed as -55.3, and null or unparsable text gives 0.
                                if (rssi != null) {
                                    obj.rssi = Double.parseDouble(rssi.replace(',', '.'));
                                } else {
                                    obj.rssi = 0.0d;
                                }
                            } catch (Exception e3) {
                                obj.rssi = 0.0d;
                            }
                            // Deduplication uses the same tagID;readValue key as GetTagList.
                            // Without it, every read is reported and beeps.
                            if (deduped) {
                                String key = obj.tagID + ";" + obj.readValue;
                                if (!dedupe.contains(key)) {
                                    dedupe.add(key);
                                    if (RfidBridge.this.beepEnabled) {
                                        // Sound number 1 is the first sound that initSounds loads.
                                        RfidBridge.playBeep(1);
                                    }
                                    RfidBridge.this.eventsListener.RfidTagFound(obj);
                                }
                            } else {
                                if (RfidBridge.this.beepEnabled) {
                                    RfidBridge.playBeep(1);
                                }
                                RfidBridge.this.eventsListener.RfidTagFound(obj);
                            }
                        }
                    }
                });
                // A failed start clears the flag, and the catch below then resets the filter and
                // wraps the error again.
                if (!this.reader.startInventory()) {
                    this.inventoryActive = false;
                    throw new KExternalRfidAPIException("StartInventory failed to initialize inventory operation!");
                }
            } catch (Exception e2) {
                this.inventoryActive = false;
                try {
                    this.reader.setInventoryFilter(1, 0, 0, "00");
                } catch (Exception e3) {
                }
                throw new KExternalRfidAPIException(e2.getMessage());
            }
        }
    }

    /**
     * Always fails with a not-implemented error.
     */
    @Override
    public void StartTagLocating(Context context, KExternalRfidAPI.MemoryBank filterBank, String filterData, int filterOffset, int filterLength, String options) throws KExternalRfidAPIException {
        throw new KExternalRfidAPIException("StartTagLocating not implemented on this interface!");
    }

    /**
     * Stops the device inventory. Only if the device reports success does it stop once more after
     * 100 ms, clear inventoryActive, remove the callback and reset the filter. If the stop reports
     * failure, inventoryActive stays true, so the tag operations remain refused until a later stop
     * succeeds or Disconnect runs.
     */
    @Override
    public void StopInventory(Context context, String options) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else {
            try {
                if (this.reader.stopInventory()) {
                    try {
                        Thread.sleep(100);
                        this.reader.stopInventory();
                    } catch (Exception e) {
                    }
                    this.inventoryActive = false;
                    this.reader.setInventoryCallback(null);
                    this.reader.setInventoryFilter(1, 0, 0, "00");
                    return;
                }
                throw new KExternalRfidAPIException("Error stopping inventory process!");
            } catch (Exception e2) {
                try {
                    this.reader.setInventoryFilter(1, 0, 0, "00");
                } catch (Exception e3) {
                }
                throw new KExternalRfidAPIException(e2.getMessage());
            }
        }
    }

    /**
     * Always fails with a not-implemented error.
     */
    @Override
    public void StopTagLocating(Context context, String options) throws KExternalRfidAPIException {
        throw new KExternalRfidAPIException("StopTagLocating not implemented on this interface!");
    }

    /**
     * Writes a hex string to a memory bank at a byte address, optionally picking the tag by
     * filter. The address must be even, and the value must be a whole number of 16-bit words at 4
     * hex characters each.
     */
    @Override
    public KExternalRfidTagInformation WriteTag(Context context, KExternalRfidAPI.MemoryBank writeBank, int writeAddress, final String writeValue, String address, final KExternalRfidAPI.MemoryBank filterBank, final String filterData, int filterOffset, int filterLength, String options) throws KExternalRfidAPIException {
        if (this.reader == null) {
            throw new KExternalRfidAPIException("RFID reader API not initialized!");
        } else if (this.reader.getConnectionState() != ConnectionState.CONNECTED) {
            throw new KExternalRfidAPIException("RFID reader not connected!");
        } else if (this.inventoryActive) {
            throw new KExternalRfidAPIException("Cannot execute this function while inventory is running!");
        } else {
            try {
                int writeMemBank = 0;
                if (writeBank == KExternalRfidAPI.MemoryBank.Reserved) {
                    writeMemBank = 0;
                } else if (writeBank == KExternalRfidAPI.MemoryBank.EPC) {
                    writeMemBank = 1;
                } else if (writeBank == KExternalRfidAPI.MemoryBank.TID) {
                    writeMemBank = 2;
                } else if (writeBank == KExternalRfidAPI.MemoryBank.USER) {
                    writeMemBank = 3;
                } else if (writeBank == KExternalRfidAPI.MemoryBank.EPCID) {
                    // EPCID data starts 4 bytes into the EPC bank
                    writeMemBank = 1;
                    // So byte address 0 in EPCID becomes byte 4 of the EPC bank, which is word 2.
                    writeAddress += 4;
                } else {
                    throw new KExternalRfidAPIException("Invalid memory bank specified!");
                }
                // Checked after the EPCID shift; since 4 is even, an odd address stays odd.
                if (writeAddress % 2 == 1) {
                    throw new KExternalRfidAPIException("Write address must be multiple of 2!");
                } else if (writeValue.length() % 4 != 0) {
                    throw new KExternalRfidAPIException("Write length must be multiple of 2 bytes!");
                } else {
                    String address2 = "00000000" + address;
                    String address3 = address2.substring(address2.length() - 8);
                    setRadioPower(false);
                    KExternalRfidTagInformation rc = new KExternalRfidTagInformation();
                    rc.tagID = "";
                    boolean MatchFilterMask = true;
                    if (filterBank == KExternalRfidAPI.MemoryBank.NONE) {
                        // For example, writeAddress 4 with a 16-character value writes 4 words
                        // starting at word 2.
                        MatchFilterMask = this.reader.writeTag(address3, writeMemBank, writeAddress / 2, writeValue.length() / 4, writeValue);
                    } else {
                        int membank = 0;
                        if (filterBank != KExternalRfidAPI.MemoryBank.Reserved) {
                            if (filterBank == KExternalRfidAPI.MemoryBank.EPC) {
                                membank = 1;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.TID) {
                                membank = 2;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.USER) {
                                membank = 3;
                            } else if (filterBank == KExternalRfidAPI.MemoryBank.EPCID) {
                                membank = 1;
                                filterOffset += 32;
                                if (filterLength == 0) {
                                    filterLength = (filterData.length() / 2) * 8;
                                }
                            } else {
                                throw new KExternalRfidAPIException("Inventory filter memory bank specified!");
                            }
                        }
                        // Values longer than 64 hex characters (32 bytes, 16 words) use the
                        // device's block write. Only the filtered path makes this choice; the
                        // unfiltered write above always uses writeTag.
                        if (writeValue.length() > 64) {
                            MatchFilterMask = this.reader.blockWriteTagFiltered(address3, membank, filterOffset, filterLength, filterData, writeMemBank, writeAddress / 2, writeValue.length() / 4, writeValue);
                        } else {
                            MatchFilterMask = this.reader.writeTagFiltered(address3, membank, filterOffset, filterLength, filterData, writeMemBank, writeAddress / 2, writeValue.length() / 4, writeValue);
                        }
                        rc.tagID = filterData;
                    }
                    if (MatchFilterMask) {
                        return rc;
                    }
                    throw new KExternalRfidAPIException("No tag found or error writing to tag!");
                }
            } catch (Exception e) {
                throw new KExternalRfidAPIException(e.getMessage());
            }
        }
    }

    /**
     * Trigger events go straight to the listener set in Connect. The devices may send them as soon
     * as Connect has registered this bridge as their trigger listener, before the listener is set,
     * and during Disconnect after it is cleared; such events are dropped.
     */
    @Override
    public void onScannerTriggerReleased(int count) {
        // Read once into a local, so a Disconnect that clears the field between the check and the
        // call cannot lead to a call on null. The count argument is not passed on.
        KExternalEventsInterfaceI listener = this.eventsListener;
        if (listener != null) {
            listener.ScannerTriggerReleased();
        }
    }

    @Override
    public void onScannerTriggerPressed(int count) {
        KExternalEventsInterfaceI listener = this.eventsListener;
        if (listener != null) {
            listener.ScannerTriggerPressed();
        }
    }

    /**
     * Key events are not handled here; trigger input reaches the listener only through the two
     * scanner trigger callbacks.
     */
    @Override
    public void onKeyDown(Activity activity, int KeyCode, KeyEvent event) {
    }

    @Override
    public void onKeyUp(Activity activity, int KeyCode, KeyEvent event) {
    }
}
