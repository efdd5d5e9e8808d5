package rfid.reader;

import android.content.Context;

import rfid.interfaces.ReaderSettings;
import rfid.interfaces.TagOperations;

/**
 * One UHF reader, whatever its transport: connection, inventory, settings and tag access.
 */
public interface RfidReader extends ReaderSettings, TagOperations {

    boolean init(Context context);

    boolean free();

    /**
     * Every change of this state is also reported to the ConnectionCallback.
     */
    ConnectionState getConnectionState();

    void setConnectionCallback(ConnectionCallback callback);

    boolean isInventoryRunning();

    void setInventoryCallback(InventoryCallback callback);

    boolean startInventory();

    boolean stopInventory();
}
