package rfid.shared;

import rfid.transport.ReaderTransport;

/**
 * A transport shared with others, which stays open after module detection.
 */
public interface SharedTransport extends ReaderTransport {
}
