/*
 * Tests for TagStore.parseTags, which walks a buffer of length-prefixed tag records from a start
 * offset to an end and keeps one Tag per EPC key. The helpers plain and notification build the two
 * record layouts, and join puts them back to back. The tests check the count returned, keys
 * written as uppercase hex of the EPC, the fields read from notification records, how a repeated
 * EPC updates the stored tag, a final record that runs past the buffer, and lookups by index and
 * key followed by clear.
 */
package com.norrelix.nurapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TagStoreTest {

    private final ReaderApi api = new ReaderApi();
    private final TagStore store = new TagStore();

    /**
     * The length byte counts the header and EPC but not itself. For example, plain(0x30, 0xE2,
     * 0x00, 0x11, 0x22) gives 05 30 E2 00 11 22.
     */
    private static byte[] plain(int header, int... epc) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1 + epc.length);
        out.write(header);
        for (int b : epc) out.write(b);
        return out.toByteArray();
    }

    /** a notification record: reserved, rssi, flags, rssiQuality, [ext], tagType, scaleRSSI, header, EPC, user data */
    private static byte[] notification(int rssi, int tagType, int[] epc, int[] userData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ext = userData != null;
        // Twelve fixed bytes (reserved 1, rssi 1, flags 2, rssiQuality 4, tagType 2, scaleRSSI 1,
        // header 1), plus one when the user-data length byte is present, plus EPC and user data;
        // the length byte itself is not counted.
        out.write((ext ? 13 : 12) + epc.length + (ext ? userData.length : 0));
        out.write(7);
        out.write(rssi);
        // Low byte first, so the parser reads the flags back as 0x1234.
        out.write(0x34);
        out.write(0x12);
        // Little-endian as well, read back as 0x01020304.
        out.writeBytes(new byte[] {0x04, 0x03, 0x02, 0x01});
        if (ext) out.write(userData.length);
        out.write(tagType & 0xFF);
        // The high byte of the tag type; write keeps only the low 8 bits of its argument.
        out.write(tagType >> 8);
        out.write(77);
        out.write(0x30);
        for (int b : epc) out.write(b);
        if (ext) for (int b : userData) out.write(b);
        return out.toByteArray();
    }

    private static byte[] join(byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] record : records) out.writeBytes(record);
        return out.toByteArray();
    }

    @Test
    public void plainRecordsGiveOneTagEach() {
        byte[] payload = join(plain(0x30, 0xE2, 0x00, 0x11, 0x22), plain(0x31, 0xAB, 0xCD));
        // The last two flags false select the plain layout, and two different EPCs give 2 tags.
        assertEquals(2, store.parseTags(api, payload, 0, payload.length, false, false));
        // The key holds only the EPC bytes; the header 0x30 is stored separately.
        assertEquals("E2001122", store.getByIndex(0).getKey());
        assertEquals(0x30, store.getByIndex(0).getHeaderValue());
        assertEquals(0x31, store.getByKey("ABCD").getHeaderValue());
        assertSame(api, store.getByIndex(1).getOwner());
    }

    @Test
    public void notificationRecordsFillTheReadFieldsWithAndWithoutExtensionData() {
        byte[] payload = notification(-60, 0x3000, new int[] {0xE2, 0x01}, null);
        // true selects the notification layout; the final false means no user-data length byte is
        // expected, which matches a record built with null user data.
        assertEquals(1, store.parseTags(api, payload, 0, payload.length, true, false));
        Tag tag = store.getByKey("E201");
        assertEquals(-60, tag.getRssi());
        assertEquals(7, tag.getReserved());
        assertEquals(0x1234, tag.getFlags());
        assertEquals(0x01020304, tag.getRssiQuality());
        assertEquals(77, tag.getScaleRSSI());
        assertNull(tag.getUserData());

        // With tag type 0x3200 the key is built without the first two EPC bytes 00 05, so E2 02
        // becomes "E202".
        payload = notification(-45, 0x3200, new int[] {0x00, 0x05, 0xE2, 0x02}, new int[] {0xBE, 0xEF});
        assertEquals(1, store.parseTags(api, payload, 0, payload.length, true, true));
        tag = store.getByKey("E202");
        assertEquals(-45, tag.getRssi());
        assertArrayEquals(new byte[] {(byte) 0xBE, (byte) 0xEF}, tag.getUserData());
        assertEquals(0x3200, tag.tagType);
    }

    @Test
    public void aRepeatUpdatesTheStoredTagWithHistory() {
        byte[] first = notification(-60, 0, new int[] {0xE2, 0x01}, new int[] {0x01});
        byte[] again = notification(-40, 0, new int[] {0xE2, 0x01}, new int[] {0x02, 0x03});
        byte[] payload = join(first, again);
        // Both records carry EPC E2 01, so they make one stored tag and the returned count is 1.
        assertEquals(1, store.parseTags(api, payload, 0, payload.length, true, true));
        Tag tag = store.getByKey("E201");
        assertEquals(-40, tag.getRssi());
        // The repeat keeps the earlier RSSI in previousRssi, raises repeatCount to 1, sets
        // storeState to 2, and replaces the user data instead of appending to it.
        assertEquals(-60, tag.previousRssi);
        assertEquals(1, tag.repeatCount);
        assertEquals(2, tag.storeState);
        assertArrayEquals(new byte[] {0x02, 0x03}, tag.getUserData());
    }

    @Test
    public void aRecordPastTheBufferEndsParsingAndLookupsWork() {
        // The second record claims 9 bytes but only 2 follow. Even with an end 10 past the array,
        // parsing stops there, so only E201 is stored and "01" never appears.
        byte[] payload = join(plain(0x30, 0xE2, 0x01), new byte[] {9, 0x30, 0x01});
        assertEquals(1, store.parseTags(api, payload, 0, payload.length + 10, false, false));
        assertTrue(store.containsKey("E201"));
        assertFalse(store.containsKey("01"));
        assertEquals("E201", store.getByIndex(0).getKey());
        // clear empties the store, so key lookups then give false and null.
        store.clear();
        assertFalse(store.containsKey("E201"));
        assertNull(store.getByKey("E201"));
    }
}
