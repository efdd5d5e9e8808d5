package com.norrelix.nurapi;

/**
 * One tag read, with one step of history (the previous* fields) and a repeat count kept by TagStore.
 */
public class Tag
{
    private ReaderApi owner;
    int flags;
    byte reserved;
    byte rssi;
    int rssiQuality;
    int tagType;
    int scaleRSSI;
    int headerValue;
    /**
     * Built once from the EPC in the constructor; the EPC array itself is not kept.
     */
    private final String key;
    byte[] userData;
    /** how many times the tag was read again */
    int repeatCount;
    /** 1 when stored new, 2 when updated */
    int storeState;
    int previousHeaderValue;
    byte previousReserved;
    byte previousRssi;

    /**
     * epc must not be null, or the hex loop throws; userData may be null. The last two arguments
     * are not stored.
     */
    public Tag(ReaderApi owner, int flags, byte reserved, byte rssi, int rssiQuality, int tagType, int scaleRSSI, int headerValue,
             byte[] epc, byte[] userData, int decodedReserved, int encodedBitsize)
    {
        this.owner = owner;
        this.flags = flags;
        this.reserved = reserved;
        this.rssi = rssi;
        this.rssiQuality = rssiQuality;
        this.tagType = tagType;
        this.scaleRSSI = scaleRSSI;
        this.headerValue = headerValue;
        this.userData = userData;
        StringBuilder hex = new StringBuilder();
        for (byte x : epc)
        {
            // Each byte is taken as unsigned and padded to two digits, so (byte) 0xE2 gives "E2"
            // and 0x01 gives "01".
            hex.append(String.format("%02X", x & 0xFF));
        }
        this.key = hex.toString();
    }

    public Tag(ReaderApi owner, int headerValue, byte[] epc)
    {
        // Only headerValue and the EPC are set; all other fields are zero and there is no user
        // data.
        this(owner, 0, (byte) 0, (byte) 0, 0, 0, 0, headerValue, epc, null, 0, 0);
    }

    public ReaderApi getOwner()
    {
        return owner;
    }

    /**
     * Package-private, so only code in this package can move a tag to another owner.
     */
    void setOwner(ReaderApi owner)
    {
        this.owner = owner;
    }

    /** header value */
    public int getHeaderValue()
    {
        return headerValue;
    }

    /** scaled RSSI */
    public int getScaleRSSI()
    {
        return scaleRSSI;
    }

    /** the key: the EPC as upper-case hex */
    public String getKey()
    {
        return key;
    }

    /** RSSI quality */
    public int getRssiQuality()
    {
        return rssiQuality;
    }

    /** user data, or null */
    public byte[] getUserData()
    {
        return userData;
    }

    public byte getReserved()
    {
        return reserved;
    }

    /** RSSI */
    public byte getRssi()
    {
        return rssi;
    }

    /** flags */
    public int getFlags()
    {
        return flags;
    }
}
