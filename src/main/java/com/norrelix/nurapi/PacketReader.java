package com.norrelix.nurapi;

/**
 * Readers of packet fields; multi-byte fields are little-endian.
 */
class PacketReader
{
    /** unsigned byte */
    static int readUnsignedByte(byte[] buf, int pos)
    {
        return buf[pos] & 0xFF;
    }

    /** unsigned 16-bit */
    static int readUnsignedShort(byte[] buf, int pos)
    {
        // Low byte first: {0x34, 0x12} gives 0x1234.
        return (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8;
    }

    /** 32-bit */
    static int readInt(byte[] buf, int pos)
    {
        // Needs pos to pos + 3 in range; with bit 7 of the last byte set the result is negative.
        return (buf[pos] & 0xFF) | (buf[pos + 1] & 0xFF) << 8 | (buf[pos + 2] & 0xFF) << 16 | (buf[pos + 3] & 0xFF) << 24;
    }
}
