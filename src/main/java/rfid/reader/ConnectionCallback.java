package rfid.reader;

/**
 * Told of every change of a reader's connection state; obj describes the source of the change.
 */
public interface ConnectionCallback {

    /**
     * The type of obj depends on the source; the interface fixes none.
     */
    void onConnectionChanged(ConnectionState state, Object obj);
}
