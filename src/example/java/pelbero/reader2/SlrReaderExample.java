/*
 * Simulates an SLR module holding two tags, detects its type, opens it at 9600 baud and wraps it
 * in ReaderProtocol. RegionTable then reads and rewrites the stored region and frequency hop list
 * before a read run. Tag responses are parsed by hand from the bytes the module returns.
 */
package pelbero.reader2;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelbero.reader.ModuleDetector;
import pelbero.reader.ReaderPaths;
import pelbero.reader.Region;
import sim.SlrModule;

/** Plays the caller of the SLR library against a simulated module on the serial line. */
@RunWith(RobolectricTestRunner.class)
public class SlrReaderExample {

    @Test
    public void run() throws Exception {
        SlrModule module = new SlrModule(0xA3, 9600);
        module.addTag("E28068940000501EC0B8A901");
        module.addTag("E28068940000501EC0B8A902").setRssi(-63f);

        System.out.println("detected: " + ModuleDetector.detectModule(module).moduleType);
        module.open();
        module.setBaudRate(9600);
        ReaderProtocol reader = new ReaderProtocol(module);
        RegionTable table = new RegionTable(reader);

        System.out.println("region before: " + table.readPath(ReaderPaths.PERMA_REGION));
        table.writePath(ReaderPaths.PERMA_REGION, Region.Europe3);
        System.out.println("region after: " + table.readPath(ReaderPaths.PERMA_REGION));
        table.writePath(ReaderPaths.PERMA_FREQUENCY, new int[] {865700, 866300, 866900});
        System.out.println("hop table: " + Arrays.toString((int[]) table.readPath(ReaderPaths.PERMA_FREQUENCY)));

        reader.startRead((short) 0, (byte) 0, (short) 0, new ArrayList(), new ArrayList(), new ArrayList());
        RegionTable.ReadBuffer buffer = new RegionTable.ReadBuffer(1024);
        for (int i = 0; i < 2; i++) {
            // Appends after the bytes already buffered and never asks for more than the space
            // left, so both reads share one buffer.
            buffer.writeIndex += module.read(buffer.data, buffer.writeIndex, buffer.data.length - buffer.writeIndex);
            // TagResponse is an inner class of ReaderProtocol, so it is built on the reader
            // instance.
            ReaderProtocol.TagResponse response = reader.new TagResponse(buffer);
            for (int k = 0; k < response.getTagCount(); k++) {
                ReaderProtocol.TagRecord tag = response.getTag(k);
                System.out.println("tag " + reader.bytesToHex(tag.getEpc()) + " rssi " + tag.getRssi() + " antenna " + tag.getAntenna());
            }
        }
        reader.stopRead(false);
        module.close();
    }
}
