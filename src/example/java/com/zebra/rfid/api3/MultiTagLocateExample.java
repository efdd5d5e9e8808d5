/*
 * Seeds three tags with RSSI values under reader handle 1, imports a watch list of two of them
 * with RSSI limits, runs a locate and prints its reports, then stops it.
 */
package com.zebra.rfid.api3;

import android.util.ArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays the app: locates two of three tags in the field of a simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class MultiTagLocateExample {

    @Test
    public void run() throws Exception {
        int reader = 1;
        API3Wrapper.putTag(reader, "E2806894000050123456A001", (short) -42);
        API3Wrapper.putTag(reader, "E2806894000050123456A002", (short) -57);
        API3Wrapper.putTag(reader, "E2806894000050123456A003", (short) -63);

        // The handle must match the one the tags were put under; the runnable prints each time
        // read events are signalled.
        Actions actions = new Actions(reader, new Events(() -> System.out.println("read event")));
        ArrayMap<String, String> items = new ArrayMap<>();
        items.put("E2806894000050123456A001", "-50");
        items.put("E2806894000050123456A003", "-70");
        System.out.println("imported " + actions.MultiTagLocate.importItemList(items) + " items: "
                + actions.MultiTagLocate.getItemList());

        actions.MultiTagLocate.perform();
        // Only A001 and A003 are listed, so reports carry those IDs with limits -50 and -70; at
        // most 10 come back.
        for (TagData tag : actions.getMultiTagLocateTagInfo(10)) {
            System.out.println("located " + tag.getTagID() + " peak RSSI " + tag.m_PeakRSSI
                    + " dBm, limit " + tag.MultiTagLocateInfo.rssiValueLimit);
        }
        actions.MultiTagLocate.stop();
        System.out.println("stopped: " + !actions.MultiTagLocate.isMultiTagLocatePerforming());
    }
}
