package device.api;

import rfid.reader.InventoryCallback;

/**
 * The inventory of a Bluetooth reader implementation.
 */
public interface BleReader {

    boolean startInventory();

    boolean stopInventory();

    boolean isInventoryRunning();

    /**
     * Tags read by a running inventory are handed to this callback.
     */
    void setInventoryCallback(InventoryCallback callback);
}
