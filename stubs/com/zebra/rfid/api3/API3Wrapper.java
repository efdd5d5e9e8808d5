// Stand-in for the RFID reader behind the API (a device): one simulated reader per handle, with its
// report fields, session, transmit power, inventory state, the tags in its field (which a test or
// example puts there) and the reads it has buffered.
package com.zebra.rfid.api3;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class API3Wrapper {

    static final class Reader {
        TAG_FIELD[] tagFields = new TAG_FIELD[0];
        SESSION session = SESSION.SESSION_S0;
        int transmitPowerIndex;
        boolean inventoryRunning;
        final Map<String, Short> tagsInField = new LinkedHashMap<>();
        final LinkedList<TagData> readBuffer = new LinkedList<>();
    }

    private static final Map<Integer, Reader> READERS = new HashMap<>();

    static synchronized Reader reader(int hReaderHandle) {
        return READERS.computeIfAbsent(hReaderHandle, handle -> new Reader());
    }

    public static synchronized void GetTagStorageSettings(int hReaderHandle, TagStorageSettings settings) {
        settings.setTagFields(reader(hReaderHandle).tagFields.clone());
    }

    public static synchronized void PurgeTags(int hReaderHandle) {
        reader(hReaderHandle).readBuffer.clear();
    }

    public static synchronized RFIDResults PerformInventory(int hReaderHandle, Object a, Object b, Object c) {
        Reader reader = reader(hReaderHandle);
        if (reader.inventoryRunning) {
            return RFIDResults.RFID_INVENTORY_IN_PROGRESS;
        }
        reader.inventoryRunning = true;
        return RFIDResults.RFID_API_SUCCESS;
    }

    public static synchronized RFIDResults StopInventory(int hReaderHandle) {
        Reader reader = reader(hReaderHandle);
        if (!reader.inventoryRunning) {
            return RFIDResults.RFID_NO_INVENTORY_IN_PROGRESS;
        }
        reader.inventoryRunning = false;
        return RFIDResults.RFID_API_SUCCESS;
    }

    /** while an inventory runs, reads every tag in the field once; then hands out up to max reads, or null */
    public static synchronized TagData[] GetReadTags(int hReaderHandle, int max) {
        Reader reader = reader(hReaderHandle);
        if (reader.inventoryRunning) {
            boolean peakRssi = Arrays.asList(reader.tagFields).contains(TAG_FIELD.PEAK_RSSI);
            for (Map.Entry<String, Short> tag : reader.tagsInField.entrySet()) {
                TagData read = new TagData();
                read.tagID = tag.getKey();
                read.m_PeakRSSI = peakRssi ? tag.getValue() : 0;
                reader.readBuffer.add(read);
            }
        }
        if (reader.readBuffer.isEmpty()) {
            return null;
        }
        TagData[] reads = new TagData[Math.min(max, reader.readBuffer.size())];
        for (int i = 0; i < reads.length; i++) {
            reads[i] = reader.readBuffer.removeFirst();
        }
        return reads;
    }

    /** puts a tag in the field of the reader, or moves it to a new peak RSSI */
    public static synchronized void putTag(int hReaderHandle, String tagID, short peakRSSI) {
        reader(hReaderHandle).tagsInField.put(tagID, peakRSSI);
    }

    /** the tag leaves the field */
    public static synchronized void removeTag(int hReaderHandle, String tagID) {
        reader(hReaderHandle).tagsInField.remove(tagID);
    }
}
