package com.norrelix.nurapi;

/**
 * One tag read, with one step of history (m, n, o) and a repeat count (i) kept by TagStore.
 */
public class r
{
    private c owner;
    int b;
    byte c_3;
    byte d;
    int e;
    int f;
    int g;
    int h;
    private final byte[] epc;
    private final String key;
    byte[] p;
    private final int decodedReserved;
    private final int encodedBitsize;
    /** how many times the tag was read again */
    int i;
    /** 1 when stored new, 2 when updated */
    int l;
    int m;
    byte n;
    byte o;

    public r(c owner, int flags, byte reserved, byte rssi, int rssiQuality, int tagType, int scaleRSSI, int headerValue,
             byte[] epc, byte[] userData, int decodedReserved, int encodedBitsize)
    {
        this.owner = owner;
        this.b = flags;
        this.c_3 = reserved;
        this.d = rssi;
        this.e = rssiQuality;
        this.f = tagType;
        this.g = scaleRSSI;
        this.h = headerValue;
        this.epc = epc;
        this.p = userData;
        this.decodedReserved = decodedReserved;
        this.encodedBitsize = encodedBitsize;
        StringBuilder hex = new StringBuilder();
        for (byte x : epc)
        {
            hex.append(String.format("%02X", x & 0xFF));
        }
        this.key = hex.toString();
    }

    public r(c owner, int headerValue, byte[] epc)
    {
        this(owner, 0, (byte) 0, (byte) 0, 0, 0, 0, headerValue, epc, null, 0, 0);
    }

    public c a()
    {
        return owner;
    }

    void k(c owner)
    {
        this.owner = owner;
    }

    /** header value */
    public int b()
    {
        return h;
    }

    /** scaled RSSI */
    public int c()
    {
        return g;
    }

    /** the key: the EPC as upper-case hex */
    public String e()
    {
        return key;
    }

    /** RSSI quality */
    public int f()
    {
        return e;
    }

    /** user data, or null */
    public byte[] g()
    {
        return p;
    }

    public byte h()
    {
        return c_3;
    }

    /** RSSI */
    public byte i()
    {
        return d;
    }

    /** flags */
    public int j()
    {
        return b;
    }
}
