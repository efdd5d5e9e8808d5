package com.norrelix.nurapi;

/**
 * Readers of packet fields; multi-byte fields are little-endian.
 */
class o
{
    /** unsigned byte */
    static int a(byte[] buf, int pos)
    {
        return buf[pos] & 0xFF;
    }

    /** unsigned 16-bit */
    static int d(byte[] buf, int pos)
    {
        return (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8;
    }

    /** 32-bit */
    static int b(byte[] buf, int pos)
    {
        return (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8 | (buf[pos + 2] & 0xFF) << 16 | (buf[pos + 3] & 0xFF) << 24;
    }
}
