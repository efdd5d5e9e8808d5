package com.norrelix.nurapi;

import org.junit.Test;

/** Plays the reader API's caller: stores the tags of one inventory payload and prints them. */
public class TagStoreExample {

    @Test
    public void run() {
        // three notification records (length, reserved, rssi, flags, rssiQuality, tagType, scaleRSSI,
        // header, EPC), the third a repeat of the first with a stronger signal
        byte[] payload = {
            16, 0, -61, 0, 0, 0, 0, 0, 0, 0x00, 0x30, 40, 0x30, (byte) 0xE2, 0x00, 0x00, 0x01,
            16, 0, -55, 0, 0, 0, 0, 0, 0, 0x00, 0x30, 52, 0x30, (byte) 0xE2, 0x00, 0x00, 0x02,
            16, 0, -48, 0, 0, 0, 0, 0, 0, 0x00, 0x30, 66, 0x30, (byte) 0xE2, 0x00, 0x00, 0x01};
        TagStore store = new TagStore();
        // Parses the whole payload from offset 0; the third record shares the first record's EPC,
        // so the output shows how that repeat is counted and recorded.
        int fresh = store.parseTags(new ReaderApi(), payload, 0, payload.length, true, false);
        System.out.println(fresh + " new tags");
        for (int index = 0; index < store.tagList.size(); index++) {
            // The count comes from tagList, and getByIndex walks the same indexes.
            Tag tag = store.getByIndex(index);
            System.out.println("tag " + tag.getKey() + " rssi " + tag.getRssi() + " (before " + tag.previousRssi + "), scaled " + tag.getScaleRSSI()
                    + ", read again " + tag.repeatCount + " time(s)");
        }
    }
}
