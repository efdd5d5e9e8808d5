/*
 * Drives RfidBridge over every ConnectionType and checks results and exact refusal messages for
 * connecting, parameters, tag lists, inventory, tag access, locking and triggers. Tags come from
 * addTag calls for the internal module and from BlePeripheral instances for Bluetooth. Host
 * records what the bridge reports. connect runs the blocking Connect on a worker thread while
 * idling the main looper, and waitFor polls a condition. disconnect runs after each test,
 * disconnecting and clearing the added tags so later tests start empty.
 */
package app.rfid.bridge;

import static com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.MemoryBank.EPCID;
import static com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.MemoryBank.NONE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rscja.team.mtk.deviceapi.DeviceAPI;
import com.sysdevsolutions.external.kclientv50.KExternalEventsInterfaceI;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.ConnectionType;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.LockState;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.LockType;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.LockZone;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPI.MemoryBank;
import com.sysdevsolutions.external.kclientv50.KExternalRfidAPIException;
import com.sysdevsolutions.external.kclientv50.KExternalRfidTagInformation;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.ble.BleDevice;
import rfid.reader.ConnectionState;
import sim.BlePeripheral;
import sim.Gen2Tag;

@RunWith(RobolectricTestRunner.class)
public class RfidBridgeTest {

    /**
     * The two tags differ only in their last characters. The filter below matches EPC_B's last 12
     * hex digits, and the TID read expects characters 4 to 11.
     */
    static final String EPC_A = "E20000000000000000000001";
    static final String EPC_B = "E20000000000000000000002";
    static final String TID_A = "E2801160200000000000AAAA";
    static final String TID_B = "E2801160200000000000BBBB";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RfidBridge bridge = new RfidBridge();
    private final Host host = new Host();

    static class Host implements KExternalEventsInterfaceI {
        /**
         * Copy-on-write lists, because the bridge reports from its reader threads while the test
         * thread reads them.
         */
        final List<KExternalRfidTagInformation> tags = new CopyOnWriteArrayList<>();
        final List<String> triggers = new CopyOnWriteArrayList<>();

        @Override
        public boolean RequestAndroidPermission(String permission) {
            return true;
        }

        @Override
        public void RfidTagFound(KExternalRfidTagInformation tag) {
            tags.add(tag);
        }

        @Override
        public void ScannerTriggerPressed() {
            triggers.add("pressed");
        }

        @Override
        public void ScannerTriggerReleased() {
            triggers.add("released");
        }
    }

    @After
    public void disconnect() throws Exception {
        // Runs even if the test already disconnected; idling the main looper lets work queued by
        // the disconnect finish before the tags are cleared.
        bridge.Disconnect(ctx, "");
        shadowOf(Looper.getMainLooper()).idle();
        DeviceAPI.a().clearTags();
    }

    /**
     * Returns the message of the exception that call throws; a call that returns normally fails
     * the test.
     */
    private static String refusal(Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError("not refused");
    }

    /**
     * Connect blocks, so it runs on a worker thread. Whenever that thread sits in TIMED_WAITING,
     * the main looper is idled, because work Connect waits on runs only when the test idles it. A
     * failure inside the thread is rethrown here.
     */
    private void connect(ConnectionType type, String name) throws Exception {
        Exception[] failure = {null};
        Thread connect = new Thread(() -> {
            try {
                bridge.Connect(ctx, null, type, name, "", host);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        connect.start();
        while (connect.isAlive()) {
            if (connect.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Up to 300 rounds of idling and 10 ms sleeps (about 3 s), then a final assert so that a
     * timeout fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * A sorted set of tag IDs, or of tagID/readValue pairs, so comparisons ignore order and
     * repeats; callers check counts separately.
     */
    private static Set<String> ids(List<KExternalRfidTagInformation> tags, boolean values) {
        Set<String> ids = new TreeSet<>();
        for (KExternalRfidTagInformation tag : tags) {
            ids.add(values ? tag.tagID + "/" + tag.readValue : tag.tagID);
        }
        return ids;
    }

    @Test
    public void connectsAndDisconnectsOverEachTransport() throws Exception {
        // Before any Connect, calls that need a reader are refused with this message.
        assertEquals("RFID reader API not initialized!", refusal(() -> bridge.IsConnected(ctx, "")));
        assertEquals("RFID reader API not initialized!", refusal(() -> bridge.GetReaderParameter(ctx, "QValue", "")));
        new BlePeripheral("bt-connect", "nRF52832", "V2.10");
        for (ConnectionType type : ConnectionType.values()) {
            connect(type, "bt-connect");
            assertEquals(1, bridge.IsConnected(ctx, ""));
            bridge.Disconnect(ctx, "");
            assertEquals("RFID reader API not initialized!", refusal(() -> bridge.IsConnected(ctx, "")));
        }
    }

    @Test
    public void readerParametersAreReadAndSet() throws Exception {
        new BlePeripheral("bt-params", "nRF52832", "V2.10");
        for (ConnectionType type : ConnectionType.values()) {
            connect(type, "bt-params");
            // other values per transport, so none is read back from the transport before it
            int n = type.ordinal();
            // For ordinal 1, for example, this sets QValue 7, Session 2 and TxPower 23;
            // BeepEnabled 0 and Region 128 are the same for every type.
            String[][] values = {{"QValue", "" + (6 + n)}, {"Session", "" + (1 + n)}, {"BeepEnabled", "0"}, {"TxPower", "" + (22 + n)}, {"Region", "128"}};
            for (String[] value : values) {
                bridge.SetReaderParameter(ctx, value[0], value[1], "");
                assertEquals(type + " " + value[0], value[1], bridge.GetReaderParameter(ctx, value[0], ""));
            }
            // the UHF module refuses power and region values out of its range; the Bluetooth reader holds any byte
            if (type != ConnectionType.BLUETOOTH) {
                assertEquals("Error setting new power value!", refusal(() -> {
                    bridge.SetReaderParameter(ctx, "TxPower", "99", "");
                    return null;
                }));
                assertEquals("Error setting new region value!", refusal(() -> {
                    bridge.SetReaderParameter(ctx, "Region", "3", "");
                    return null;
                }));
            }
            assertEquals("Getting parameter Volume not supported!", refusal(() -> bridge.GetReaderParameter(ctx, "Volume", "")));
            assertEquals("Setting parameter Volume not supported!", refusal(() -> {
                bridge.SetReaderParameter(ctx, "Volume", "1", "");
                return null;
            }));
            bridge.Disconnect(ctx, "");
        }
    }

    @Test
    public void tagListReturnsEachTagOnceByReadBankAndFilter() throws Exception {
        BlePeripheral peripheral = new BlePeripheral("bt-list", "nRF52832", "V2.10");
        // The internal module and the peripheral get the same two tags, so every transport must
        // return the same lists.
        DeviceAPI.a().addTag(EPC_A, TID_A, "1111222233334444");
        DeviceAPI.a().addTag(EPC_B, TID_B, "5555666677778888");
        peripheral.addTag(EPC_A, TID_A, "1111222233334444");
        peripheral.addTag(EPC_B, TID_B, "5555666677778888");
        for (ConnectionType type : ConnectionType.values()) {
            connect(type, "bt-list");
            // Filter bank NONE with empty data selects every tag; each EPC comes back once, as the
            // size check of 2 confirms.
            List<KExternalRfidTagInformation> tags = bridge.GetTagList(ctx, NONE, "", 0, 0, EPCID, 0, 0, "");
            assertEquals(type.name(), new TreeSet<>(asList(EPC_A, EPC_B)), ids(tags, false));
            assertEquals(2, tags.size());
            assertEquals("1", tags.get(0).antennaID);
            assertEquals(-50.0, tags.get(0).rssi, 0.001);
            assertEquals(new TreeSet<>(asList(TID_A, TID_B)), ids(bridge.GetTagList(ctx, NONE, "", 0, 0, MemoryBank.TID, 0, 0, ""), false));
            // USER from 1 for 2 returns 22223333, the second and third four-digit groups of
            // 1111222233334444, and 66667777 for tag B.
            assertEquals(new TreeSet<>(asList("22223333", "66667777")),
                    ids(bridge.GetTagList(ctx, NONE, "", 0, 0, MemoryBank.USER, 1, 2, ""), false));
            // With EPCID_AND_TID, tagID stays the EPC and readValue holds part of the TID, here
            // characters 4 to 11 for the arguments 4 and 8.
            assertEquals(new TreeSet<>(asList(EPC_A + "/" + TID_A.substring(4, 12), EPC_B + "/" + TID_B.substring(4, 12))),
                    ids(bridge.GetTagList(ctx, NONE, "", 0, 0, MemoryBank.EPCID_AND_TID, 4, 8, ""), true));
            // 000000000002 at bit 48 equals EPC_B's last 12 hex digits (48 bits is 12 digits into
            // its 24). Only B matches, and its whole user value comes back for 0 and 4.
            assertEquals(new TreeSet<>(asList(EPC_B + "/5555666677778888")),
                    ids(bridge.GetTagList(ctx, EPCID, "000000000002", 48, 0, MemoryBank.EPCID_AND_USER, 0, 4, ""), true));
            assertEquals("Inventory only supports returning EPCID, TID, UserMemory or both!",
                    refusal(() -> bridge.GetTagList(ctx, NONE, "", 0, 0, MemoryBank.Reserved, 0, 0, "")));
            bridge.Disconnect(ctx, "");
        }
    }

    @Test
    public void inventoryReportsTagsOnceWhenDedupedAndEveryReadOtherwise() throws Exception {
        // B gets rssi -61.5 and antenna 2, so its event can be told from A's and must carry B's
        // own values.
        DeviceAPI.a().addTag(EPC_A, TID_A, "");
        Gen2Tag b = DeviceAPI.a().addTag(EPC_B, TID_B, "");
        b.setRssi(-61.5f);
        b.setAntenna(2);
        connect(ConnectionType.INTERNAL, "");

        // With the dedupe flag true, each tag is reported once however long the inventory runs,
        // and tag access is refused meanwhile.
        bridge.StartInventory(ctx, NONE, "", 0, 0, true, EPCID, 0, 0, "");
        Thread.sleep(400);
        assertEquals("Cannot execute this function while inventory is running!",
                refusal(() -> bridge.ReadTag(ctx, MemoryBank.TID, 0, 4, "0", NONE, "", 0, 0, "")));
        bridge.StopInventory(ctx, "");
        assertEquals(2, host.tags.size());
        // Event order is not fixed, so B's event is found by its tagID.
        KExternalRfidTagInformation second = EPC_B.equals(host.tags.get(0).tagID) ? host.tags.get(0) : host.tags.get(1);
        assertEquals(-61.5, second.rssi, 0.001);
        assertEquals("2", second.antennaID);

        host.tags.clear();
        bridge.StartInventory(ctx, NONE, "", 0, 0, false, EPCID, 0, 0, "");
        Thread.sleep(400);
        bridge.StopInventory(ctx, "");
        // With dedupe off, the 400 ms run yields repeated reads, still only of the two EPCs.
        assertTrue(host.tags.size() > 2);
        assertEquals(new TreeSet<>(asList(EPC_A, EPC_B)), ids(host.tags, false));
    }

    @Test
    public void tagOperationsReadWriteKillLockAndSetPasswords() throws Exception {
        Gen2Tag a = DeviceAPI.a().addTag(EPC_A, TID_A, "1111222233334444");
        // B's user bank is all zeros and has the same length as longValue below, so the write
        // replaces it entirely.
        Gen2Tag b = DeviceAPI.a().addTag(EPC_B, TID_B, "0000000000000000000000000000000000000000000000000000000000000000000000000000");
        connect(ConnectionType.INTERNAL, "");

        // Length 12 returns all 24 hex digits of TID_A; password "0" is what these calls pass
        // while no access password is set.
        assertEquals(TID_A, bridge.ReadTag(ctx, MemoryBank.TID, 0, 12, "0", NONE, "", 0, 0, "").readValue);
        assertEquals("Read address must be multiple of 2!", refusal(() -> bridge.ReadTag(ctx, MemoryBank.TID, 1, 2, "0", NONE, "", 0, 0, "")));
        assertEquals("Read length must be multiple of 2!", refusal(() -> bridge.ReadTag(ctx, MemoryBank.TID, 0, 3, "0", NONE, "", 0, 0, "")));
        // No tag has 0000000000FF at bit 48 of its EPC, so nothing is read.
        assertEquals("No tag read!", refusal(() -> bridge.ReadTag(ctx, MemoryBank.TID, 0, 2, "0", EPCID, "0000000000FF", 48, 0, "")));

        // The write lands at characters 8 to 31 of bank 1, after the CRC and PC words, and
        // replaces A's whole EPC.
        bridge.WriteTag(ctx, EPCID, 0, "E2000000000000000000000A", "0", NONE, "", 0, 0, "");
        assertEquals("E2000000000000000000000A", a.getBank(1).substring(8, 32));
        assertEquals("Write length must be multiple of 2 bytes!", refusal(() -> bridge.WriteTag(ctx, MemoryBank.USER, 0, "ABCDEF", "0", NONE, "", 0, 0, "")));
        String longValue = "0102030405060708091011121314151617181920212223242526272829303132333435363738";
        // A 38-byte value is written under an EPC filter on B, and the result names the tag
        // written.
        assertEquals(EPC_B, bridge.WriteTag(ctx, MemoryBank.USER, 0, longValue, "0", EPCID, EPC_B, 0, 0, "").tagID);
        assertEquals(longValue, b.getBank(3));

        // The first argument works as A's kill password: 99999999 fails and 11112222 kills A.
        a.setPasswords("11112222", "00000000");
        assertEquals("No tag found or error writing to tag!", refusal(() -> bridge.KillTag(ctx, "0", NONE, "", 0, 0, "99999999")));
        bridge.KillTag(ctx, "0", NONE, "", 0, 0, "11112222");
        assertTrue(a.isKilled());

        // A no longer answers, so these unfiltered password, write and lock calls reach B only.
        // B's reserved bank then holds the kill password 0000CAFE followed by the access password
        // 0000F00D.
        bridge.SetTagPassword(ctx, "0", "0000CAFE", "0000F00D", NONE, "", 0, 0, "");
        assertEquals("0000CAFE0000F00D", b.getBank(0));
        // A secured USER bank needs the access password to write: "0" fails and 0000F00D succeeds.
        // Reopening the bank lets "0" write again.
        lock(LockZone.USERMemoryBank, "0000F00D", LockState.Secured, LockType.Open);
        assertEquals("No tag found or error writing to tag!", refusal(() -> bridge.WriteTag(ctx, MemoryBank.USER, 0, "AAAA", "0", NONE, "", 0, 0, "")));
        bridge.WriteTag(ctx, MemoryBank.USER, 0, "AAAA", "0000F00D", NONE, "", 0, 0, "");
        lock(LockZone.USERMemoryBank, "0000F00D", LockState.Open, LockType.Open);
        bridge.WriteTag(ctx, MemoryBank.USER, 0, "BBBB", "0", NONE, "", 0, 0, "");
        assertTrue(b.getBank(3).startsWith("BBBB"));
        // Permanent locks on TID and EPC are accepted, after which TID's lock can no longer be
        // changed.
        lock(LockZone.TIDMemoryBank, "0000F00D", LockState.Secured, LockType.Permanent);
        lock(LockZone.EPCMemoryBank, "0000F00D", LockState.Open, LockType.Permanent);
        assertEquals("No tag found or error set lock state in tag!", refusal(() -> lock(LockZone.TIDMemoryBank, "0000F00D", LockState.Open, LockType.Open)));
        assertEquals("Locking entire reserved memory bank is not supported!", refusal(() -> lock(LockZone.ReservedMemoryBank, "0000F00D", LockState.Open, LockType.Open)));

        bridge.KillTag(ctx, "0", EPCID, EPC_B, 0, 0, "0000CAFE");
        assertTrue(b.isKilled());
    }

    private Object lock(LockZone zone, String password, LockState state, LockType type) throws KExternalRfidAPIException {
        return bridge.SetTagLockState(ctx, zone, password, state, type, NONE, "", 0, 0, "");
    }

    @Test
    public void bluetoothReconnectsWhileConnectedAndTriggersReachTheHost() throws Exception {
        BlePeripheral peripheral = new BlePeripheral("bt-drop", "nRF52832", "V2.10");
        // on the main thread, as a host's screen calls it
        bridge.Connect(ctx, null, ConnectionType.BLUETOOTH, "bt-drop", "", host);
        // Trigger events arrive asynchronously, so waitFor polls until both are recorded, in
        // order.
        peripheral.pressTrigger();
        peripheral.releaseTrigger();
        waitFor(() -> host.triggers.size() == 2);
        assertEquals(asList("pressed", "released"), host.triggers);

        // The drop shows at once as 0; the bridge then reconnects by itself, with no further
        // Connect, until IsConnected is 1 again.
        peripheral.dropLink();
        assertEquals(0, bridge.IsConnected(ctx, ""));
        waitFor(() -> bridge.IsConnected(ctx, "") == 1);

        bridge.Disconnect(ctx, "");
        // The sleeps and the idle give the disconnect time to finish before BleDevice's state is
        // checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        assertEquals(ConnectionState.DISCONNECTED, BleDevice.getInstance().getConnectionState());

        host.triggers.clear();
        connect(ConnectionType.USB, "");
        // Over USB, the module's key callback reaches the host before pressKey returns, so no
        // waiting is needed.
        DeviceAPI.a().pressKey(1);
        DeviceAPI.a().releaseKey(1);
        assertEquals(asList("pressed", "released"), host.triggers);

        bridge.Disconnect(ctx, "");
        host.triggers.clear();
        connect(ConnectionType.INTERNAL, "");
        DeviceAPI.a().pressKey(1);
        assertTrue(host.triggers.isEmpty());
    }

    @Test
    public void unsupportedCallsAreRefused() {
        // Each call is refused with a message naming it, even with no reader connected.
        assertEquals("SendCommand not implemented on this interface!", refusal(() -> bridge.SendCommand(ctx, "x", "")));
        assertEquals("StartTagLocating not implemented on this interface!", refusal(() -> {
            bridge.StartTagLocating(ctx, NONE, "", 0, 0, "");
            return null;
        }));
        assertEquals("StopTagLocating not implemented on this interface!", refusal(() -> {
            bridge.StopTagLocating(ctx, "");
            return null;
        }));
    }
}
