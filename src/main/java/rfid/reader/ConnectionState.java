package rfid.reader;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
