/*
 * Tests UhfReader and UsbRfidDevice against the simulated DeviceAPI, which holds Gen2Tag objects.
 * The areas covered are connection states, inventory modes and filters, tag read, write, lock and
 * kill, Gen2, region and power settings, trigger keys and lock-code building. Tag A and tag B are
 * added before every test. release frees both readers, drops their callbacks and listener, and
 * clears the tags, so nothing carries from one test to the next.
 */
package pelbero.uhf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rscja.team.mtk.deviceapi.DeviceAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rfid.device.UsbRfidDevice;
import rfid.model.ReaderConfig;
import rfid.model.TagReadEvent;
import rfid.reader.ConnectionState;
import rfid.reader.RfidReader;
import rfid.reader.ScannerTriggerListener;
import sim.Gen2Tag;

@RunWith(RobolectricTestRunner.class)
public class UhfReaderTest {

    static final String EPC_A = "E20000000000000000000001";
    static final String EPC_B = "E20000000000000000000002";
    static final String TID_A = "E2801160200000000000AAAA";
    static final String TID_B = "E2801160200000000000BBBB";
    static final String NO_PASSWORD = "00000000";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final UhfReader reader = UhfReader.getInstance();
    private Gen2Tag tagA;
    private Gen2Tag tagB;

    @Before
    public void fillField() {
        tagA = DeviceAPI.a().addTag(EPC_A, TID_A, "1111222233334444");
        tagB = DeviceAPI.a().addTag(EPC_B, TID_B, "5555666677778888");
    }

    @After
    public void release() {
        reader.setConnectionCallback(null);
        reader.setInventoryCallback(null);
        reader.free();
        UsbRfidDevice.getInstance().setTriggerListener(null);
        UsbRfidDevice.getInstance().free();
        DeviceAPI.a().clearTags();
    }

    /**
     * Runs for about 400 ms. It requires that a second start is refused while running and that
     * stop succeeds. A tag seen more than once keeps its last event.
     */
    private static Map<String, TagReadEvent> inventory(RfidReader reader) throws InterruptedException {
        Map<String, TagReadEvent> seen = new ConcurrentHashMap<>();
        reader.setInventoryCallback(event -> seen.put(event.getEpc(), event));
        assertTrue(reader.startInventory());
        assertFalse(reader.startInventory());
        Thread.sleep(400);
        assertTrue(reader.stopInventory());
        // a read in hand at the stop still goes to this callback, not to the next inventory's
        Thread.sleep(100);
        reader.setInventoryCallback(null);
        return new ConcurrentHashMap<>(seen);
    }

    @Test
    public void initAndFreeReportTheConnectionState() {
        List<ConnectionState> states = new ArrayList<>();
        // The callback is set before init so that CONNECTING is recorded too.
        reader.setConnectionCallback((state, source) -> states.add(state));
        assertTrue(reader.init(ctx));
        assertEquals(ConnectionState.CONNECTED, reader.getConnectionState());
        assertTrue(reader.free());
        assertEquals(ConnectionState.DISCONNECTED, reader.getConnectionState());
        assertEquals(asList(ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.DISCONNECTED), states);
        // With no inventory running, stop returns false.
        assertFalse(reader.stopInventory());
    }

    @Test
    public void inventoryReportsTagsByModeAndFilter() throws Exception {
        tagB.setRssi(-61.5f);
        tagB.setAntenna(2);
        assertTrue(reader.init(ctx));

        assertTrue(reader.setInventoryReadEpc());
        Map<String, TagReadEvent> seen = inventory(reader);
        assertEquals(2, seen.size());
        // RSSI here has two decimals, unlike the BLE device's one. Untouched tag A reports -50.00
        // on antenna 1.
        assertEquals("-50.00", seen.get(EPC_A).getRssi());
        assertEquals("1", seen.get(EPC_A).getAntennaId());
        assertEquals("-61.50", seen.get(EPC_B).getRssi());
        assertEquals("2", seen.get(EPC_B).getAntennaId());
        assertNull(seen.get(EPC_A).getTid());

        assertTrue(reader.setInventoryReadTid());
        assertEquals(TID_B, inventory(reader).get(EPC_B).getTid());

        assertTrue(reader.setInventoryReadUser(1, 2));
        // Word offset 1 and length 2 over 1111 2222 3333 4444 give 22223333.
        assertEquals("22223333", inventory(reader).get(EPC_A).getUserData());

        assertTrue(reader.setInventoryReadEpc());
        assertTrue(reader.setInventoryFilter(1, 32, 96, EPC_B));
        assertEquals(asList(EPC_B), new ArrayList<>(inventory(reader).keySet()));
        // E200 is 16 bits, fewer than the 96 requested, so the filter is refused.
        assertFalse(reader.setInventoryFilter(1, 32, 96, "E200"));
    }

    @Test
    public void readWriteLockAndKillFollowTheTagsRules() {
        assertTrue(reader.init(ctx));
        // Without a filter, operations address tag A while it is live. Once it is killed below,
        // the same read returns TID_B.
        assertEquals(TID_A, reader.readTag(NO_PASSWORD, 2, 0, 6));
        assertEquals(TID_B, reader.readData2(NO_PASSWORD, 1, 32, 96, EPC_B, 2, 0, 6));
        assertNull(reader.readData2(NO_PASSWORD, 1, 32, 96, "E200000000000000000000FF", 2, 0, 6));
        // TID_A has 6 words, so 4 words from word 4 run past its end and give null.
        assertNull(reader.readTag(NO_PASSWORD, 2, 4, 4));

        assertTrue(reader.writeTag(NO_PASSWORD, 3, 0, 2, "CAFEBABE"));
        assertEquals("CAFEBABE33334444", tagA.getBank(3));
        // The space in the data is ignored, and 01020304 lands in words 2 and 3.
        assertTrue(reader.writeTagFiltered(NO_PASSWORD, 1, 32, 96, EPC_B, 3, 2, 2, "0102 0304"));
        assertEquals("5555666601020304", tagB.getBank(3));
        assertTrue(reader.blockWriteTagFiltered(NO_PASSWORD, 1, 32, 96, EPC_B, 3, 0, 4, "AAAABBBBCCCCDDDD"));
        assertEquals("AAAABBBBCCCCDDDD", tagB.getBank(3));

        // Kill password first, access password second.
        tagA.setPasswords("11112222", "12345678");
        String userLock = reader.buildLockCode(new ArrayList<>(asList(0x50)), 0x10);
        assertFalse(reader.lockTag(NO_PASSWORD, userLock));
        assertTrue(reader.lockTag("12345678", userLock));
        assertFalse(reader.writeTag(NO_PASSWORD, 3, 0, 1, "0000"));
        assertTrue(reader.writeTag("12345678", 3, 0, 1, "0000"));
        assertTrue(reader.lockTag("12345678", reader.buildLockCode(new ArrayList<>(asList(0x10)), 0x30)));
        // After this second lock, two words of bank 0 read back null even with the access
        // password.
        assertNull(reader.readTag("12345678", 0, 0, 2));

        assertFalse(reader.killTag("99999999"));
        assertTrue(reader.killTag("11112222"));
        assertTrue(tagA.isKilled());
        assertEquals(TID_B, reader.readTag(NO_PASSWORD, 2, 0, 6));
    }

    @Test
    public void gen2RegionAndPowerGoThroughTheModuleTables() {
        assertTrue(reader.init(ctx));
        ReaderConfig config = reader.getConfig();
        config.setQValue(7);
        config.setSession(2);
        assertTrue(reader.setConfig(config));
        assertEquals(7, reader.getConfig().getQValue());
        assertEquals(2, reader.getConfig().getSession());
        config.setSession(4);
        // Session 4 is refused, since Gen2 defines sessions 0 to 3.
        assertFalse(reader.setConfig(config));

        assertTrue(reader.setRegion(128));
        assertEquals(128, reader.getRegion());
        assertTrue(reader.setRegion(2));
        assertEquals(2, reader.getRegion());
        // Not every region code is accepted: 3 is refused after 128 and 2 succeed.
        assertFalse(reader.setRegion(3));

        assertTrue(reader.setTxPower(20));
        assertEquals(20, reader.getTxPower());
        // 31 is refused where 20 was accepted.
        assertFalse(reader.setTxPower(31));
    }

    @Test
    public void usbTriggerReachesTheListenerAndRadioPowerIsRecorded() {
        UsbRfidDevice usb = UsbRfidDevice.getInstance();
        assertTrue(usb.init(ctx));
        List<String> keys = new ArrayList<>();
        usb.setTriggerListener(new ScannerTriggerListener() {
            @Override
            public void onScannerTriggerPressed(int count) {
                keys.add("down" + count);
            }

            @Override
            public void onScannerTriggerReleased(int count) {
                keys.add("up" + count);
            }
        });
        // Key events reach the listener without delay here, so no wait is needed before the
        // assert. The 3 given to pressKey arrives as the count.
        DeviceAPI.a().pressKey(3);
        DeviceAPI.a().releaseKey(3);
        assertEquals(asList("down3", "up3"), keys);

        // Turning radio power off does not stop a later readTag from answering.
        usb.setRadioPower(false);
        assertEquals(TID_A, usb.readTag(NO_PASSWORD, 2, 0, 6));
        assertTrue(usb.setTxPower(25));
        assertEquals(25, usb.getTxPower());
    }

    @Test
    public void lockCodeNeedsZonesAndAKnownMode() {
        // An empty zone list yields null rather than a code.
        assertNull(reader.buildLockCode(new ArrayList<>(), 0x10));
        try {
            // 0x50 is refused as a mode, so buildLockCode throws IllegalArgumentException.
            reader.buildLockCode(new ArrayList<>(asList(0x30)), 0x50);
            throw new AssertionError("an unknown lock mode must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void readTagParsesAnEmptyEpcAndAnRssiOutOfRange() throws Exception {
        DeviceAPI.a().clearTags();
        Gen2Tag odd = DeviceAPI.a().addTag("", "", "");
        odd.setRssi(0f);
        odd.setAntenna(0x0102);
        assertTrue(reader.init(ctx));
        // A zero-bit filter, which any tag matches, including the one with an empty EPC.
        assertTrue(reader.setInventoryFilter(1, 0, 0, "00"));
        assertTrue(reader.setInventoryReadEpc());
        assertTrue(reader.startInventory());
        TagReadEvent event = null;
        // Polls readTag up to 100 times at 10 ms intervals for the first event.
        for (int i = 0; i < 100 && event == null; i++) {
            event = reader.readTag();
            Thread.sleep(10);
        }
        assertEquals("", event.getEpc());
        // An RSSI of 0 is reported as N/A, and antenna 0x0102 as its decimal value 258.
        assertEquals("N/A", event.getRssi());
        assertEquals("258", event.getAntennaId());
    }
}
