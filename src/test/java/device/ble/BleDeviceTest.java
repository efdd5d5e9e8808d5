/*
 * Drives the BleDevice from getInstance against simulated BlePeripheral readers. Each test creates
 * a peripheral by name and connects to it, then checks one area: connection states, which reader
 * is chosen, inventory, tag memory operations, configuration or trigger delivery. Connection
 * states are queued on the device's handler looper. Every step that changes the link is therefore
 * followed by idle() before the states list is read. The @After method clears the callbacks and
 * the trigger listener, disables the device and disconnects it, so a test does not inherit the
 * previous test's link or listeners.
 */
package device.ble;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.reader.BleN51Reader;
import device.reader.NrfReader;
import rfid.model.ReaderConfig;
import rfid.model.TagReadEvent;
import rfid.reader.ConnectionState;
import rfid.reader.ScannerTriggerListener;
import sim.BlePeripheral;
import sim.Gen2Tag;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {

  static final String EPC_A = "E20000000000000000000001";
  static final String EPC_B = "E20000000000000000000002";
  static final String TID_A = "E2801160200000000000AAAA";
  static final String TID_B = "E2801160200000000000BBBB";
  static final String NO_PASSWORD = "00000000";

  /**
   * The tests reuse this device, so teardown resets its callbacks and link rather than relying on
   * a new object per test.
   */
  private final BleDevice dev = BleDevice.getInstance();
  /**
   * Written from the connection callback and read by the asserts. connect() clears it, so it holds
   * only the states since the latest connect call.
   */
  private final List<ConnectionState> states = new CopyOnWriteArrayList<>();

  /** runs the connection states that the device's handler thread has queued */
  private void idle() {
    try {
      // The handler is private, so reflection reads it. Idling its looper runs every queued task
      // on the test thread, and that is when connection states reach the callback.
      Field handler = BleDevice.class.getDeclaredField("handler");
      handler.setAccessible(true);
      shadowOf(((Handler) handler.get(dev)).getLooper()).idle();
    } catch (ReflectiveOperationException e) {
      // Turns a missing or inaccessible field into a test failure instead of a checked exception.
      throw new AssertionError(e);
    }
  }

  private void connect(String name) {
    // init must succeed before connect. Clearing states here makes each list start at this
    // connect's CONNECTING.
    assertTrue(dev.init(RuntimeEnvironment.getApplication()));
    states.clear();
    dev.connect(name, (state, info) -> states.add(state));
    // Without this, the queued CONNECTING and CONNECTED (or DISCONNECTED) states would not yet be
    // in the list.
    idle();
  }

  /**
   * The callback and listener are cleared first, so states and trigger events caused by teardown
   * reach no test's list. idle then drains what disconnect queued before the next test starts. It
   * is also called in the middle of a test to switch peripherals.
   */
  @After
  public void disconnect() {
    dev.setConnectionCallback(null);
    dev.setTriggerListener(null);
    dev.setEnabled(false);
    dev.disconnect();
    idle();
  }

  /**
   * Collects reads keyed by EPC for about 300 ms, so a tag read several times keeps only its last
   * event. A second startInventory while running must return false, and stopInventory must return
   * true. The caller checks the copy taken after the callback is cleared.
   */
  private Map<String, TagReadEvent> inventory() throws InterruptedException {
    Map<String, TagReadEvent> seen = new ConcurrentHashMap<>();
    dev.setInventoryCallback(event -> seen.put(event.getEpc(), event));
    assertTrue(dev.startInventory());
    assertFalse(dev.startInventory());
    Thread.sleep(300);
    assertTrue(dev.stopInventory());
    dev.setInventoryCallback(null);
    return new ConcurrentHashMap<>(seen);
  }

  @Test
  public void connectsByNameAndReconnectsWithTheSameCallback() {
    new BlePeripheral("reader-1", "nRF52832", "V2.10");
    connect("reader-1");
    assertEquals(asList(ConnectionState.CONNECTING, ConnectionState.CONNECTED), states);
    assertEquals("reader-1", dev.getDeviceInfo());

    // After connect the list is CONNECTING, CONNECTED. Disconnect adds DISCONNECTED (3 states).
    // Reconnect, which is given no callback, adds CONNECTING and CONNECTED (5), so it reuses the
    // one passed to connect. free adds DISCONNECTED at index 5.
    dev.disconnect();
    idle();
    dev.reconnect("reader-1");
    idle();
    assertEquals(ConnectionState.CONNECTED, states.get(states.size() - 1));
    assertEquals(5, states.size());
    assertTrue(dev.free());
    idle();
    assertEquals(ConnectionState.DISCONNECTED, states.get(5));

    // No peripheral is named nobody, so the attempt ends in DISCONNECTED straight after
    // CONNECTING.
    connect("nobody");
    assertEquals(asList(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED), states);
  }

  @Test
  public void readerAndPacketSplittingFollowTheVersions() throws Exception {
    // uhfReader is private, so reflection reads which reader the device built for the peripheral.
    Field reader = BleDevice.class.getDeclaredField("uhfReader");
    reader.setAccessible(true);
    new BlePeripheral("n52", "nRF52832", "V2.10").addTag(EPC_A, TID_A, "");
    connect("n52");
    // The nRF52832 peripheral gets an NrfReader without split packets. The nRF51822 one below gets
    // a BleN51Reader that splits them. Both still deliver the single tag.
    assertTrue(reader.get(dev) instanceof NrfReader);
    assertFalse(dev.readerDelegate.useSplitPackets());
    assertEquals(1, inventory().size());

    // Ends the first link before the second peripheral is connected.
    disconnect();
    new BlePeripheral("n51", "nRF51822", "V3.1").addTag(EPC_A, TID_A, "");
    connect("n51");
    assertTrue(reader.get(dev) instanceof BleN51Reader);
    assertTrue(dev.readerDelegate.useSplitPackets());
    assertEquals(1, inventory().size());
  }

  @Test
  public void inventoryReportsTagsByModeAndFilter() throws Exception {
    BlePeripheral peripheral = new BlePeripheral("inv", "nRF52832", "V2.10");
    peripheral.addTag(EPC_A, TID_A, "1111222233334444");
    peripheral.addTag(EPC_B, TID_B, "5555666677778888").setRssi(-61.5f);
    connect("inv");

    assertTrue(dev.setInventoryReadEpc());
    Map<String, TagReadEvent> seen = inventory();
    assertEquals(2, seen.size());
    // Tags without setRssi report -50.0, formatted with one decimal, on antenna 1.
    assertEquals("-50.0", seen.get(EPC_A).getRssi());
    assertEquals("-61.5", seen.get(EPC_B).getRssi());
    assertEquals("1", seen.get(EPC_B).getAntennaId());
    // In EPC-only mode no TID is read.
    assertNull(seen.get(EPC_A).getTid());

    assertTrue(dev.setInventoryReadTid());
    assertEquals(TID_B, inventory().get(EPC_B).getTid());
    // Offset 1 and length 2 count 16-bit words of the user bank. From 1111 2222 3333 4444 that is
    // words 1 and 2, giving 22223333.
    assertTrue(dev.setInventoryReadUser(1, 2));
    assertEquals("22223333", inventory().get(EPC_A).getUserData());

    assertTrue(dev.setInventoryReadEpc());
    // Bank 1 is filtered from bit 32, where the EPC starts in a Gen2 EPC bank, over 96 bits, which
    // are the 24 hex digits of EPC_B. Only tag B passes.
    assertTrue(dev.setInventoryFilter(1, 32, 96, EPC_B));
    assertEquals(asList(EPC_B), new ArrayList<>(inventory().keySet()));
  }

  @Test
  public void tagOperationsFollowTheTagsRules() {
    BlePeripheral peripheral = new BlePeripheral("ops", "nRF52832", "V2.10");
    Gen2Tag a = peripheral.addTag(EPC_A, TID_A, "1111222233334444");
    Gen2Tag b = peripheral.addTag(EPC_B, TID_B, "5555666677778888");
    connect("ops");

    // Unfiltered operations act on tag A here. Six words of bank 2 are the 24 hex digits of TID_A.
    assertEquals(TID_A, dev.readTag(NO_PASSWORD, 2, 0, 6));
    assertEquals(TID_B, dev.readData2(NO_PASSWORD, 1, 32, 96, EPC_B, 2, 0, 6));
    // readData2 returns null when no tag matches the filter EPC.
    assertNull(dev.readData2(NO_PASSWORD, 1, 32, 96, "E200000000000000000000FF", 2, 0, 6));
    // Two words written at word 0 of bank 3 replace 11112222 and leave 33334444.
    assertTrue(dev.writeTag(NO_PASSWORD, 3, 0, 2, "CAFEBABE"));
    assertEquals("CAFEBABE33334444", a.getBank(3));
    assertTrue(dev.writeTagFiltered(NO_PASSWORD, 1, 32, 96, EPC_B, 3, 2, 2, "01020304"));
    assertEquals("5555666601020304", b.getBank(3));
    assertTrue(dev.blockWriteTagFiltered(NO_PASSWORD, 1, 32, 96, EPC_B, 3, 0, 4, "AAAABBBBCCCCDDDD"));
    assertEquals("AAAABBBBCCCCDDDD", b.getBank(3));

    // setPasswords takes the kill password, then the access password, as the kill and lock calls
    // below show.
    a.setPasswords("11112222", "12345678");
    String userLock = dev.buildLockCode(new ArrayList<>(asList(0x50)), 0x10);
    assertEquals("000C02", userLock);
    // Locking needs the tag's access password. Once locked, writing user memory needs it too.
    assertFalse(dev.lockTag(NO_PASSWORD, userLock));
    assertTrue(dev.lockTag("12345678", userLock));
    assertFalse(dev.writeTag(NO_PASSWORD, 3, 0, 1, "0000"));
    assertTrue(dev.writeTag("12345678", 3, 0, 1, "0000"));
    b.setPasswords(NO_PASSWORD, "0000BBBB");
    // lockMemory selects tag B with the same filter. A filtered write with a wrong password is
    // then refused.
    assertTrue(dev.lockMemory("0000BBBB", 1, 32, 96, EPC_B, userLock));
    assertFalse(dev.writeTagFiltered("00000001", 1, 32, 96, EPC_B, 3, 0, 1, "0000"));

    // Killing needs the matching kill password. Tag B's kill password is zero, which a Gen2 tag
    // does not accept for kill, so killTagAdvanced fails until a non-zero one is set.
    assertFalse(dev.killTag("99999999"));
    assertTrue(dev.killTag("11112222"));
    assertTrue(a.isKilled());
    assertFalse(dev.killTagAdvanced(NO_PASSWORD, 1, 32, 96, EPC_B));
    b.setPasswords("0000AAAA", "0000BBBB");
    assertTrue(dev.killTagAdvanced("0000AAAA", 1, 32, 96, EPC_B));
    // With both tags killed, an unfiltered read finds nothing.
    assertNull(dev.readTag(NO_PASSWORD, 2, 0, 6));
  }

  @Test
  public void configPowerAndRegionAreReadAndSet() {
    new BlePeripheral("cfg", "nRF52832", "V2.10");
    connect("cfg");
    ReaderConfig config = dev.getConfig();
    // The simulated peripheral starts at power 30.
    assertEquals(30, config.getPower());
    config.setQValue(6);
    config.setSession(2);
    assertTrue(dev.setConfig(config));
    assertEquals(6, dev.getConfig().getQValue());
    assertEquals(2, dev.getConfig().getSession());

    // The value given to setTxPower also shows up as getConfig's power.
    assertTrue(dev.setTxPower(200));
    assertEquals(200, dev.getTxPower());
    assertEquals(200, dev.getConfig().getPower());
    assertTrue(dev.setRegion(4));
    assertEquals(4, dev.getRegion());
  }

  @Test
  public void triggerReachesTheListenerOnlyWhenEnabled() throws Exception {
    BlePeripheral peripheral = new BlePeripheral("trg", "nRF52832", "V2.10");
    connect("trg");
    dev.setEnabled(false); // the bridge's tests leave it on
    List<String> keys = new CopyOnWriteArrayList<>();
    dev.setTriggerListener(new ScannerTriggerListener() {
      @Override
      public void onScannerTriggerPressed(int count) {
        keys.add("down" + count);
      }

      @Override
      public void onScannerTriggerReleased(int count) {
        keys.add("up" + count);
      }
    });
    peripheral.pressTrigger();
    peripheral.releaseTrigger();
    Thread.sleep(200);
    // While disabled, the 200 ms wait sees no trigger callbacks.
    assertTrue(keys.isEmpty());

    dev.setEnabled(true);
    peripheral.pressTrigger();
    peripheral.releaseTrigger();
    // Polls for up to about one second for both events, which arrive asynchronously.
    for (int i = 0; i < 100 && keys.size() < 2; i++) {
      Thread.sleep(10);
    }
    assertEquals(asList("down2", "up2"), keys);
  }

  @Test
  public void aDroppedLinkEndsTheInventoryAndALaterOneStarts() throws Exception {
    BlePeripheral peripheral = new BlePeripheral("drop", "nRF52832", "V2.10");
    peripheral.addTag(EPC_A, TID_A, "");
    connect("drop");
    assertTrue(dev.startInventory());
    // Losing the link must stop a running inventory and report DISCONNECTED.
    peripheral.dropLink();
    idle();
    assertFalse(dev.isInventoryRunning());
    assertEquals(ConnectionState.DISCONNECTED, states.get(states.size() - 1));

    dev.reconnect("drop");
    idle();
    // After reconnecting, startInventory inside inventory() returns true again, so the dropped run
    // left no running state behind.
    assertEquals(asList(EPC_A), new ArrayList<>(inventory().keySet()));
  }
}
