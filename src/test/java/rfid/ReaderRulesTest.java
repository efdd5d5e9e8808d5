/*
 * Pins fixed inputs with JUnit to the exact outputs of LockUtil.build and of the hex, ASCII, blank
 * and checksum helpers in ByteUtil and CodeUtil.
 */
package rfid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import rfid.core.LockUtil;
import rfid.utils.ByteUtil;
import rfid.utils.CodeUtil;

public class ReaderRulesTest {

    @Test
    public void lockCodeSetsMaskAndActionBitsPerZone() {
        ArrayList<Integer> epc = new ArrayList<>(asList(0x30));
        // For zone 0x30 the test expects the mask part to stay C0 while the last byte follows the
        // action: 20, 00, 30 and 10 for actions 0x10 to 0x40.
        assertEquals("00C020", LockUtil.build(epc, 0x10));
        assertEquals("00C000", LockUtil.build(epc, 0x20));
        assertEquals("00C030", LockUtil.build(epc, 0x30));
        assertEquals("00C010", LockUtil.build(epc, 0x40));
        assertEquals("0F0280", LockUtil.build(new ArrayList<>(asList(0x10, 0x20)), 0x10));
        assertEquals("000C02", LockUtil.build(new ArrayList<>(asList(0x50)), 0x10));
        try {
            LockUtil.build(new ArrayList<>(asList(0x60)), 0x10);
            // This is thrown only when build returns for zone 0x60. AssertionError is not an
            // IllegalArgumentException, so the catch below does not swallow it and the test fails.
            throw new AssertionError("an unknown zone must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hexConversions() {
        char[] chars = ByteUtil.hexToChars("0a B");
        // The test expects the space to be skipped and the lone trailing digit B to become a high
        // nibble, giving 0xB0.
        assertArrayEquals(new char[] {0x0A, 0xB0}, chars);
        assertEquals("0AB0", ByteUtil.toHexString(chars, 2));
        assertEquals("0A", ByteUtil.toHexString(chars, 1));
        assertEquals("Hi", ByteUtil.toAsciiString(ByteUtil.hexToChars("4869"), 2));
        assertTrue(ByteUtil.isHex("0A 1f"));
        assertFalse(ByteUtil.isHex(""));
        assertFalse(ByteUtil.isHex("0G"));
        assertTrue(ByteUtil.isBlank(" "));
        assertTrue(ByteUtil.isBlank(null));
        assertFalse(ByteUtil.isBlank("0"));
        assertEquals("D64E", CodeUtil.checksum("313233343536373839"));
    }
}
