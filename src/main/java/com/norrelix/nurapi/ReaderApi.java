package com.norrelix.nurapi;

import java.util.Arrays;

/**
 * The reader API object; decodes the data of inventory records.
 */
public class ReaderApi
{
    /** decoded record data: the XPC words and the EPC that follows them */
    public static class DecodedTagData
    {
        /**
         * Holds XPC_W1, and encodedBitsize holds XPC_W2, or 0 without it.
         */
        int decodedReserved;
        int encodedBitsize;
        byte[] epc;

        DecodedTagData(int decodedReserved, int encodedBitsize, byte[] epc)
        {
            this.decodedReserved = decodedReserved;
            this.encodedBitsize = encodedBitsize;
            this.epc = epc;
        }
    }

    /**
     * Reads tagType as the Gen2 PC word: with its XI bit (0x0200) set, the data starts with XPC_W1,
     * and with W1's XEB bit (0x8000) set also XPC_W2; both are taken off the EPC. Null when there is
     * nothing to decode.
     */
    static DecodedTagData decodeTagData(int tagType, byte[] epc)
    {
        // Without the XI bit, or with under two bytes, there is no W1 to take.
        if ((tagType & 0x0200) == 0 || epc.length < 2)
        {
            return null;
        }
        int w1 = (epc[0] & 0xFF) << 8 | (epc[1] & 0xFF);
        // With XEB set but under four bytes, W2 cannot be read, so only W1 is taken off.
        if ((w1 & 0x8000) != 0 && epc.length >= 4)
        {
            // {0x80, 0x00, 0x12, 0x34, ...} gives W1 0x8000, W2 0x1234 and the EPC from byte 4.
            return new DecodedTagData(w1, (epc[2] & 0xFF) << 8 | (epc[3] & 0xFF), Arrays.copyOfRange(epc, 4, epc.length));
        }
        return new DecodedTagData(w1, 0, Arrays.copyOfRange(epc, 2, epc.length));
    }
}
