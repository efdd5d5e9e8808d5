package rfid.reader;

import rfid.model.TagReadEvent;

/**
 * Called once per tag read, on the reader's thread.
 */
public interface InventoryCallback {

    /**
     * This runs on the reader's thread, not necessarily the main thread.
     */
    void onTagRead(TagReadEvent event);
}
