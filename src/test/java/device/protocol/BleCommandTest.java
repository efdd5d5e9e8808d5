/*
 * Checks BleCommand's framing and payload parsing. frame builds a byte frame, and takeFrame pulls
 * complete frames out of a receive buffer that bytes are put into. A BleCommand instance builds
 * commands from hex strings and parses tag payloads.
 */
package device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

import device.protocol.BleCommand.CommandResult;
import rfid.model.TagReadEvent;

public class BleCommandTest {

    @Test
    public void framesAreReassembledFromPacketsAndBadChecksumsDropped() {
        byte[] frame = BleCommand.frame(0x10, new byte[] {5});
        // Layout as asserted: 0xA5, the command, a two-byte length, the payload, then the XOR of
        // command, length and payload. The zero high length byte leaves the XOR unchanged.
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x10, 0, 1, 5, 0x10 ^ 1 ^ 5}, frame);

        ByteBuffer rx = ByteBuffer.allocate(64);
        // Two junk bytes and a partial frame. takeFrame skips the junk but returns null until the
        // rest of the frame has been put.
        rx.put(new byte[] {0x00, 0x7F});
        rx.put(Arrays.copyOf(frame, 3));
        assertNull(BleCommand.takeFrame(rx));
        rx.put(Arrays.copyOfRange(frame, 3, frame.length));
        CommandResult r = BleCommand.takeFrame(rx);
        assertEquals(0x10, r.cmd);
        assertArrayEquals(new byte[] {5}, r.data);

        byte[] bad = BleCommand.frame(0x11, new byte[] {1});
        // Flipping a payload bit breaks the checksum. That frame is dropped and the next valid one
        // returned, and an emptied buffer then gives null.
        bad[4] ^= 1;
        rx.put(bad);
        rx.put(BleCommand.frame(0x12, new byte[] {2}));
        assertEquals(0x12, BleCommand.takeFrame(rx).cmd);
        assertNull(BleCommand.takeFrame(rx));
    }

    @Test
    public void badHexBuildsNoFrameAndTagPayloadsParse() {
        BleCommand protocol = new BleCommand();
        // Non-hex password or filter text makes the builders return null instead of a frame.
        assertNull(protocol.buildReadTagData("zz", 0, 0, 0, "00", 1, 0, 1));
        assertNull(protocol.buildSaveData("00000000", 0, 0, 0, "0G", 3, 0, 1, "0000"));

        // -56.6 is 0xFDCA read as a signed 16-bit value, -566, divided by 10. The zero count
        // before the user bytes leaves the TID null.
        TagReadEvent event = protocol.parseTag(new byte[] {2, (byte) 0xFD, (byte) 0xCA, 2, 0x12, 0x34, 0, 1, 0x56});
        assertEquals("2", event.getAntennaId());
        assertEquals("-56.6", event.getRssi());
        assertEquals("1234", event.getEpc());
        assertNull(event.getTid());
        assertEquals("56", event.getUserData());
    }
}
