package device.reader;

/**
 * The inventory of the other Bluetooth readers.
 */
public class BleN51Reader extends BleInventoryReader {
}
