package device.reader;

/**
 * The inventory of the nRF52832 readers.
 */
public class NrfReader extends BleInventoryReader {
}
