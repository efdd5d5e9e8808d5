/*
 * Robolectric tests for multi-tag locate. An item list maps tag IDs to RSSI-limit strings, and
 * perform and stop run an inventory on a simulated reader chosen by handle. API3Wrapper.putTag and
 * removeTag place or remove simulated tags, and getMultiTagLocateTagInfo drains the tags reported
 * so far. Each test uses its own handle so the readers' simulated state stays apart. The tests
 * cover list limits, the switch to session S0 and back, peak-RSSI storage, the semaphore that
 * guards the report queue, a tag leaving the field, and a refused start.
 */
package com.zebra.rfid.api3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.ArrayMap;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MultiTagLocateTest {

    /**
     * Counts read-event callbacks from every reader in the test; the leaving-tag test polls it.
     */
    private final AtomicInteger readEvents = new AtomicInteger();

    /**
     * Takes varargs in pairs, ID then limit, and fills an ArrayMap from them.
     */
    private static ArrayMap<String, String> items(String... idAndLimit) {
        ArrayMap<String, String> items = new ArrayMap<>();
        for (int i = 0; i < idAndLimit.length; i += 2) {
            items.put(idAndLimit[i], idAndLimit[i + 1]);
        }
        return items;
    }

    /**
     * The handle picks the simulated reader, and Events calls the counter on each read event.
     */
    private Actions reader(int handle) {
        return new Actions(handle, new Events(readEvents::incrementAndGet));
    }

    @Test
    public void itemListImportEditAndPurge() {
        MultiTagLocate locate = reader(1).MultiTagLocate;
        // Import works only while no list exists: the first returns the item count 2, and the
        // second returns -1.
        assertEquals(2, locate.importItemList(items("A1", "-50", "B2", "-60")));
        assertEquals(-1, locate.importItemList(items("C3", "-40")));
        // Deleting a missing ID returns -1; afterwards B2 is left, C3 is refused, and A1 comes
        // back with its new limit.
        assertEquals(0, locate.deleteItem("A1"));
        assertEquals(-1, locate.deleteItem("A1"));
        assertEquals(-1, locate.addItem("C3", "-45"));
        assertEquals(0, locate.addItem("A1", "-55"));
        // ArrayMap orders keys by hash code: "A1" hashes to 2064 and "B2" to 2096, so A1 prints
        // first.
        assertEquals("{A1=-55, B2=-60}", locate.getItemList().toString());
        // clearItems leaves an empty list, while purgeItemList drops it to null and gives -1 when
        // there is nothing to purge.
        assertEquals(0, locate.clearItems());
        assertTrue(locate.getItemList().isEmpty());
        assertEquals(0, locate.purgeItemList());
        assertNull(locate.getItemList());
        assertEquals(-1, locate.purgeItemList());

        ArrayMap<String, String> tooMany = new ArrayMap<>();
        // Puts in 201 entries, T0 to T200, which are refused; after removing one, 200 are accepted
        // and the call returns 200.
        for (int i = 0; i <= 200; i++) {
            tooMany.put("T" + i, "-50");
        }
        assertEquals(-1, locate.importItemList(tooMany));
        tooMany.removeAt(0);
        assertEquals(200, locate.importItemList(tooMany));
    }

    @Test
    public void performReportsListedTagsWithTheirLimitInSessionS0() throws Exception {
        Actions actions = reader(2);
        // Antenna 1 is set to session S2 first so that stop can be checked for restoring it.
        new Antennas(2, 1).setSingulationControl(1, sessionS2());
        // A1 is listed and in the field, C3 is in the field but not listed, and B2 is listed but
        // absent.
        API3Wrapper.putTag(2, "A1", (short) -40);
        API3Wrapper.putTag(2, "C3", (short) -60);
        actions.MultiTagLocate.importItemList(items("A1", "-50", "B2", "-70"));

        actions.MultiTagLocate.perform();
        assertTrue(actions.MultiTagLocate.isMultiTagLocatePerforming());
        // perform switches to session S0 and stores only the peak RSSI for each tag.
        assertEquals(SESSION.SESSION_S0, new Antennas(2, 1).getSingulationControl(1).getSession());
        TagStorageSettings fields = new TagStorageSettings();
        API3Wrapper.GetTagStorageSettings(2, fields);
        assertArrayEquals(new TAG_FIELD[] {TAG_FIELD.PEAK_RSSI}, fields.getTagFields());

        TagData[] info = actions.getMultiTagLocateTagInfo(10);
        // Only A1 is reported, with its read RSSI and its list limit "-50".
        assertEquals(1, info.length);
        assertEquals("A1", info[0].getTagID());
        assertEquals(-40, info[0].m_PeakRSSI);
        assertEquals("-50", info[0].MultiTagLocateInfo.rssiValueLimit);
        assertTrue(info[0].m_bContainsMultiTagLocateInfo);

        actions.MultiTagLocate.stop();
        // stop restores S2, clears the stored tag fields, and leaves nothing in the queue.
        assertEquals(SESSION.SESSION_S2, new Antennas(2, 1).getSingulationControl(1).getSession());
        API3Wrapper.GetTagStorageSettings(2, fields);
        assertEquals(0, fields.getTagFields().length);
        assertEquals(0, actions.getMultiTagLocateTagInfo(10).length);
    }

    private static Antennas.SingulationControl sessionS2() {
        Antennas.SingulationControl control = new Antennas.SingulationControl();
        control.setSession(SESSION.SESSION_S2);
        return control;
    }

    @Test
    public void theQueueIsNotDrainedWhileTheListsAreBeingChanged() throws Exception {
        MultiTagLocate locate = reader(5).MultiTagLocate;
        Field field = MultiTagLocate.class.getDeclaredField("readListsSemaphore");
        field.setAccessible(true);
        Semaphore lists = (Semaphore) field.get(locate);
        // held as filterTagList holds it while it adds to the queue
        lists.acquire();
        // The drain runs on another thread; while the permit is held it is still blocked after 200
        // ms.
        FutureTask<TagData[]> drain = new FutureTask<>(() -> locate.getMultiTagLocateTagInfo(10));
        new Thread(drain).start();
        Thread.sleep(200);
        assertFalse(drain.isDone());
        lists.release();
        // Once released, the drain returns an empty array and gives its permit back, leaving 1
        // available.
        assertEquals(0, drain.get(5, TimeUnit.SECONDS).length);
        assertEquals(1, lists.availablePermits());
    }

    @Test
    public void aTagLeavingTheFieldIsReportedOnceWithRssiZero() throws Exception {
        Actions actions = reader(3);
        API3Wrapper.putTag(3, "A1", (short) -40);
        actions.MultiTagLocate.importItemList(items("A1", "-50"));
        actions.MultiTagLocate.perform();
        assertEquals(1, actions.getMultiTagLocateTagInfo(10).length);

        API3Wrapper.removeTag(3, "A1");
        // Moves the simulated clock 11 s past the tag's removal, then polls for up to about 6 s of
        // real time for a read event.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        for (int i = 0; i < 60 && readEvents.get() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(readEvents.get() > 0);
        TagData[] info = actions.getMultiTagLocateTagInfo(10);
        assertEquals(1, info.length);
        assertEquals("A1", info[0].getTagID());
        // The departed tag is reported once with peak RSSI 0; another 11 s brings no further
        // report.
        assertEquals(0, info[0].m_PeakRSSI);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertEquals(0, actions.getMultiTagLocateTagInfo(10).length);
        actions.MultiTagLocate.stop();
    }

    @Test
    public void stopWithoutInventoryIsFineAndARefusedStartThrows() throws Exception {
        Actions actions = reader(4);
        // stop without a running locate does not throw.
        actions.MultiTagLocate.stop();
        actions.MultiTagLocate.importItemList(items("A1", "-50"));
        // An inventory started directly on handle 4 makes perform fail with InvalidUsageException,
        // and the performing flag stays false.
        API3Wrapper.PerformInventory(4, null, null, null);
        try {
            actions.MultiTagLocate.perform();
            throw new AssertionError("a refused start must throw");
        } catch (InvalidUsageException e) {
            assertEquals("PerformMultiTagLocate: RFID_INVENTORY_IN_PROGRESS", e.getMessage());
        }
        assertFalse(actions.MultiTagLocate.isMultiTagLocatePerforming());
        actions.MultiTagLocate.stop();
    }
}
