/*
 * Exercises the SLR module stack against the SlrModule simulator: ModuleDetector identifying the
 * module, RegionTable reading and writing settings by ReaderPaths key through a ReaderProtocol,
 * and the continuous tag stream parsed by TagResponse. Refused writes are reported as
 * BusyException. Each test gets a fresh NoisyModule opened at 115200 baud, with a ReaderProtocol
 * and a RegionTable built on it, so settings written in one test are not seen by another.
 */
package pelbero.reader2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelbero.reader.ModuleDetector;
import pelbero.reader.ModuleDetector.ModuleType;
import pelbero.reader.PowerEntry;
import pelbero.reader.ReaderPaths;
import pelbero.reader.Region;
import rfid.persistent.PersistentTransport;
import rfid.transport.TransportException;
import sim.SlrModule;

@RunWith(RobolectricTestRunner.class)
public class SlrReaderTest {

    /**
     * Select-filter data of 24 hex digits. It reads back zero-padded to the field's full width.
     */
    static final String FILTER = "300833B2DDD9014000000000";

    /**
     * Carries the PersistentTransport marker, and detection leaves such a transport open.
     */
    static class PersistentModule extends SlrModule implements PersistentTransport {
        PersistentModule() {
            super(0xA6, 115200);
        }
    }

    /** a line that puts a stray byte before the module's next reply */
    static class NoisyModule extends SlrModule {
        /**
         * When set, the next read puts one 0x00 byte ahead of the module's bytes and clears the
         * flag, so only one reply is disturbed.
         */
        boolean noise;

        NoisyModule() {
            super(0xA3, 115200);
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TransportException {
            if (!noise) {
                return super.read(buf, off, len);
            }
            noise = false;
            buf[off] = 0x00;
            // The module fills the rest of the caller's space after the stray byte, and the
            // returned count includes that byte.
            return 1 + super.read(buf, off + 1, len - 1);
        }
    }

    private final NoisyModule module = new NoisyModule();
    private ReaderProtocol reader;
    private RegionTable table;

    @Before
    public void openModule() {
        module.open();
        module.setBaudRate(115200);
        reader = new ReaderProtocol(module);
        table = new RegionTable(reader);
    }

    /**
     * Returns the BusyException message. If writePath returns normally the test fails, and any
     * other exception propagates.
     */
    private String refusal(String path, Object value) {
        try {
            table.writePath(path, value);
        } catch (BusyException e) {
            return e.getMessage();
        }
        throw new AssertionError("not refused");
    }

    @Test
    public void detectsTheModuleAtEitherBaudRate() throws Exception {
        // The second constructor argument is the baud rate the simulator answers at. Detection
        // finds modules at 115200 and 9600 but not at 57600, and it closes a plain transport again
        // afterwards.
        SlrModule fast = new SlrModule(0xA3, 115200);
        assertEquals(ModuleType.MODOULE_SLR5100, ModuleDetector.detectModule(fast).moduleType);
        assertFalse(fast.isOpen());
        assertEquals(ModuleType.MODOULE_SLR1100, ModuleDetector.detectModule(new SlrModule(0xA0, 9600)).moduleType);
        assertEquals(ModuleType.MODOULE_NONE, ModuleDetector.detectModule(new SlrModule(0xA3, 57600)).moduleType);

        PersistentModule persistent = new PersistentModule();
        // A PersistentTransport stays open after detection. detectModuleFast works on a module
        // that is already open and leaves it open.
        assertEquals(ModuleType.MODOULE_SLR5300, ModuleDetector.detectModule(persistent).moduleType);
        assertTrue(persistent.isOpen());

        SlrModule open = new SlrModule(0xA4, 9600);
        open.open();
        assertEquals(ModuleType.MODOULE_SLR5200, ModuleDetector.detectModuleFast(open).moduleType);
        assertTrue(open.isOpen());
    }

    @Test
    public void persistentSettingsByKeyWithNullRestoringTheDefault() throws Exception {
        // Writing null restores the default, which is NA for the region.
        table.writePath(ReaderPaths.PERMA_REGION, Region.Korea);
        assertEquals(Region.Korea, table.readPath(ReaderPaths.PERMA_REGION));
        table.writePath(ReaderPaths.PERMA_REGION, null);
        assertEquals(Region.NA, table.readPath(ReaderPaths.PERMA_REGION));
        // a reply whose start byte is not the first byte read, then the next reply
        table.writePath(ReaderPaths.PERMA_REGION, Region.Korea);
        // After the stray byte, both this read and the next still return Korea. The reply is found
        // past the noise, and the stream stays aligned for the following command.
        module.noise = true;
        assertEquals(Region.Korea, table.readPath(ReaderPaths.PERMA_REGION));
        assertEquals(Region.Korea, table.readPath(ReaderPaths.PERMA_REGION));
        table.writePath(ReaderPaths.PERMA_REGION, null);

        table.writePath(ReaderPaths.PERMA_FREQUENCY, new int[] {902750, 915250});
        table.writePath(ReaderPaths.PERMA_FREQUENCY_TIME, 200);
        assertArrayEquals(new int[] {902750, 915250}, (int[]) table.readPath(ReaderPaths.PERMA_FREQUENCY));
        assertEquals(200, table.readPath(ReaderPaths.PERMA_FREQUENCY_TIME));
        // Clearing the frequency list also resets the hop time to -1, although the time itself was
        // not written.
        table.writePath(ReaderPaths.PERMA_FREQUENCY, null);
        assertArrayEquals(new int[0], (int[]) table.readPath(ReaderPaths.PERMA_FREQUENCY));
        assertEquals(-1, table.readPath(ReaderPaths.PERMA_FREQUENCY_TIME));

        table.writePath(ReaderPaths.PERMA_GEN2_Q, 7);
        table.writePath(ReaderPaths.PERMA_GEN2_MILLER, 4);
        assertEquals(7, table.readPath(ReaderPaths.PERMA_GEN2_Q));
        assertEquals(4, table.readPath(ReaderPaths.PERMA_GEN2_MILLER));
        // -1 is stored as a value, unlike null, which restores the default 0x5A.
        table.writePath(ReaderPaths.PERMA_GEN2_Q, -1);
        assertEquals(-1, table.readPath(ReaderPaths.PERMA_GEN2_Q));
        table.writePath(ReaderPaths.PERMA_GEN2_Q, null);
        assertEquals(0x5A, table.readPath(ReaderPaths.PERMA_GEN2_Q));

        table.writePath(ReaderPaths.PERMA_READER_CONFIG_CHECK_ANT, 1);
        assertEquals(1, table.readPath(ReaderPaths.PERMA_READER_CONFIG_CHECK_ANT));
        // Only 0 and 1 are accepted, and the refusal text is the BusyException message.
        assertEquals("value must in 0,1", refusal(ReaderPaths.PERMA_READER_CONFIG_CHECK_ANT, 2));

        // An unset work profile reads -1.
        assertEquals(-1, table.readPath(ReaderPaths.PERMA_WORK_PROFILE));
        table.writePath(ReaderPaths.PERMA_WORK_PROFILE, 3);
        assertEquals(3, table.readPath(ReaderPaths.PERMA_WORK_PROFILE));
    }

    @Test
    public void initModeParametersByKey() throws Exception {
        table.writePath(ReaderPaths.INIT_MODE_SELECT_FILTER_DATA, FILTER);
        assertEquals(FILTER + "0000000000000000000000000000000000000000", table.readPath(ReaderPaths.INIT_MODE_SELECT_FILTER_DATA));
        // Values go in as decimal strings and come back as Integers. The password is 0xABCD
        // written in decimal.
        String[][] values = {{ReaderPaths.INIT_MODE_READ_BANK, "3"}, {ReaderPaths.INIT_MODE_READ_ADDRESS, "2"},
                {ReaderPaths.INIT_MODE_READ_LENGTH, "6"}, {ReaderPaths.INIT_MODE_READ_PASSWORD, String.valueOf(0xABCD)},
                {ReaderPaths.INIT_MODE_POWER, "2600"}};
        for (String[] value : values) {
            table.writePath(value[0], value[1]);
            assertEquals(Integer.valueOf(value[1]), table.readPath(value[0]));
        }
        // A comma-separated list reads back as an Integer array in the same order.
        table.writePath(ReaderPaths.INIT_MODE_FREQUENCY, "902750,915250");
        assertArrayEquals(new Integer[] {902750, 915250}, (Integer[]) table.readPath(ReaderPaths.INIT_MODE_FREQUENCY));
        table.writePath(ReaderPaths.INIT_MODE_BLUE_NAME, "SLED-7");
        // The INIT_MODE_BLUE_NAME value reads back as raw bytes.
        assertEquals("SLED-7", new String((byte[]) table.readPath(ReaderPaths.INIT_MODE_BLUE_NAME)));
    }

    @Test
    public void antennaPowerRfu2AndFiftyChannelsReadBackAsWritten() throws Exception {
        // Each triple is port, read power, write power, and one triple yields one PowerEntry.
        table.writePath(ReaderPaths.PERMA_ANTENNA_POWER, new short[] {1, 3000, 2800});
        PowerEntry entry = ((PowerEntry[]) table.readPath(ReaderPaths.PERMA_ANTENNA_POWER))[0];
        assertArrayEquals(new int[] {1, 3000, 2800}, new int[] {entry.port, entry.readPower, entry.writePower});
        // With four entries, the module reports them in port order 1, 3, 2, 4 rather than the
        // order written. Element 0 of getAntennaPower is left out of the comparison.
        table.writePath(ReaderPaths.PERMA_ANTENNA_POWER, new short[] {1, 3000, 2800, 2, 2500, 2400, 3, 2000, 1900, 4, 1500, 1400});
        short[] ports = reader.getAntennaPower();
        // port byte, port, read power, write power per entry
        assertArrayEquals(new short[] {1, 1, 3000, 2800, 3, 3, 2000, 1900, 2, 2, 2500, 2400, 4, 4, 1500, 1400},
                Arrays.copyOfRange(ports, 1, ports.length));

        table.writePath(ReaderPaths.INIT_MODE_RFU2, "9");
        // Read through a new RegionTable, so the value must come from the module and not from
        // state held in the first table.
        assertEquals(9, new RegionTable(reader).readPath(ReaderPaths.INIT_MODE_RFU2));

        Integer[] channels = new Integer[50];
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < channels.length; i++) {
            // Fifty channels 500 apart from 902750 end at 902750 + 500 × 49 = 927250, and the
            // whole list must round-trip.
            channels[i] = 902750 + 500 * i;
            list.append(i == 0 ? "" : ",").append(channels[i]);
        }
        table.writePath(ReaderPaths.INIT_MODE_FREQUENCY, list.toString());
        assertArrayEquals(channels, (Integer[]) table.readPath(ReaderPaths.INIT_MODE_FREQUENCY));
    }

    /**
     * Appends up to three module reads into the buffer at writeIndex, each limited to the free
     * space. After each read it builds a TagResponse over the buffer and collects its tags.
     * hasQuickRead is OR-ed into quickRead[0], which serves as an out parameter.
     */
    private List<ReaderProtocol.TagRecord> readStream(RegionTable.ReadBuffer buffer, boolean[] quickRead) throws Exception {
        List<ReaderProtocol.TagRecord> tags = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            buffer.writeIndex += module.read(buffer.data, buffer.writeIndex, buffer.data.length - buffer.writeIndex);
            ReaderProtocol.TagResponse response = reader.new TagResponse(buffer);
            quickRead[0] |= response.hasQuickRead;
            for (int k = 0; k < response.getTagCount(); k++) {
                tags.add(response.getTag(k));
            }
        }
        return tags;
    }

    @Test
    public void continuousReadParsesTheTagStreamAndStops() throws Exception {
        module.addTag("E20000000000000000000001");
        module.addTag("E20000000000000000000002").setRssi(-61f);
        reader.startRead((short) 0, (byte) 0, (short) 0, new ArrayList(), new ArrayList(), new ArrayList());
        boolean[] quickRead = {false};
        List<ReaderProtocol.TagRecord> tags = readStream(new RegionTable.ReadBuffer(1024), quickRead);
        assertTrue(quickRead[0]);
        // Two tags over three reads give four records, with tag B second. Its RSSI comes through
        // as the integer -61, on antenna 1.
        assertEquals(4, tags.size());
        assertEquals("E20000000000000000000002", reader.bytesToHex(tags.get(1).getEpc()));
        assertEquals(-61, tags.get(1).getRssi());
        assertEquals(1, tags.get(1).getAntenna());

        // After stopRead the module answers setting commands again.
        reader.stopRead(false);
        table.writePath(ReaderPaths.PERMA_REGION, Region.China);
        assertEquals(Region.China, table.readPath(ReaderPaths.PERMA_REGION));
    }

    @Test
    public void resetRestoresTheModuleAndUnknownKeysAreRefused() throws Exception {
        table.writePath(ReaderPaths.PERMA_REGION, Region.Europe3);
        table.writePath(ReaderPaths.INIT_MODE_POWER, "2600");
        table.writePath(ReaderPaths.PERMA_WORK_PROFILE, 2);
        // reset undoes values written before it, both persistent and init-mode ones.
        reader.reset();
        assertEquals(Region.NA, table.readPath(ReaderPaths.PERMA_REGION));
        assertEquals(0, table.readPath(ReaderPaths.INIT_MODE_POWER));
        assertEquals(-1, table.readPath(ReaderPaths.PERMA_WORK_PROFILE));
        // PERMA_GEN2_SESSION has no entry in the table, so the write is refused with the key in
        // the message.
        assertEquals("unknown path " + ReaderPaths.PERMA_GEN2_SESSION, refusal(ReaderPaths.PERMA_GEN2_SESSION, 1));
        module.close();
        // Once the transport is closed, a write is refused as not open.
        assertEquals("not open", refusal(ReaderPaths.PERMA_WORK_PROFILE, 2));
    }

    @Test
    public void framesWithABadCrcOrAnErrorStatusAreRefused() throws Exception {
        module.addTag("E20000000000000000000001");
        reader.startRead((short) 0, (byte) 0, (short) 0, new ArrayList(), new ArrayList(), new ArrayList());
        byte[] stream = new byte[256];
        // The first read returns the 19-byte acknowledgement of startRead and the second returns
        // the tag frame. Both reads use the same array, so stream ends up holding the frame.
        int ack = module.read(stream, 0, stream.length);
        int frame = module.read(stream, 0, stream.length);
        assertEquals(19, ack);

        RegionTable.ReadBuffer buffer = new RegionTable.ReadBuffer(256);
        System.arraycopy(stream, 0, buffer.data, 0, frame);
        // The frame's last byte is covered by the CRC check, so flipping one bit fails it.
        buffer.data[frame - 1] ^= 1;
        buffer.writeIndex = frame;
        ReaderProtocol.TagResponse response = reader.new TagResponse(buffer);
        assertTrue(response.hasError);
        assertTrue(response.error.getMessage().startsWith("failed crc check"));

        buffer = new RegionTable.ReadBuffer(256);
        System.arraycopy(stream, 0, buffer.data, 0, frame);
        // Bytes 3 and 4 carry the status, which is reported as the two-byte code 0x0109.
        buffer.data[3] = 0x01;
        buffer.data[4] = 0x09;
        buffer.writeIndex = frame;
        response = reader.new TagResponse(buffer);
        assertEquals("Reader error code 0x0109", response.error.getMessage());
    }
}
