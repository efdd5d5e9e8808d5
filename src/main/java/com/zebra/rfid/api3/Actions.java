package com.zebra.rfid.api3;

/**
 * The actions of one reader, among them its multi-tag locate.
 */
public class Actions {

    private final int hReaderHandle;
    public final MultiTagLocate MultiTagLocate;

    public Actions(int hReaderHandle, Events events) {
        this.hReaderHandle = hReaderHandle;
        MultiTagLocate = new MultiTagLocate(this);
        // The handle is set after construction; locate calls need it.
        MultiTagLocate.m_hReaderHandle = hReaderHandle;
        MultiTagLocate.setEventsObj(events);
    }

    /** the reader's reads since the last call, at most maxTags; null when there are none */
    TagData[] preGetReadTags(int maxTags) {
        // Goes straight to the reader; a null result means no reads, not an error.
        return API3Wrapper.GetReadTags(hReaderHandle, maxTags);
    }

    /**
     * Reads of listed tags, each with its RSSI limit, and reports of listed tags no longer seen;
     * oldest first, at most maxTags.
     */
    public TagData[] getMultiTagLocateTagInfo(int maxTags) {
        // The list filter runs before every fetch, so the results reflect the current item list.
        MultiTagLocate.filterTagList(false);
        return MultiTagLocate.getMultiTagLocateTagInfo(maxTags);
    }
}
