package com.zebra.rfid.api3;

/**
 * The first read of a listed tag and the time it was last seen.
 */
class ReadTagObjects {

    /**
     * The first read is kept; later sightings only move m_lastReportTime.
     */
    TagData m_Tag;
    long m_lastReportTime;

    ReadTagObjects(TagData tag, long lastReportTime) {
        m_Tag = tag;
        m_lastReportTime = lastReportTime;
    }
}
