package com.zebra.rfid.api3;

/**
 * One tag report.
 */
public class TagData {

    String tagID;
    /**
     * True only when MultiTagLocateInfo carries data for this report.
     */
    public boolean m_bContainsMultiTagLocateInfo;
    /** peak RSSI in dBm, 0 when not reported */
    public short m_PeakRSSI;
    public final MultiTagLocateInfo MultiTagLocateInfo = new MultiTagLocateInfo();

    public String getTagID() {
        return tagID;
    }
}
