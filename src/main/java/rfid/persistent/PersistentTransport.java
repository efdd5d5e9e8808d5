package rfid.persistent;

import rfid.transport.ReaderTransport;

/**
 * A transport that stays open after module detection.
 */
public interface PersistentTransport extends ReaderTransport {
}
