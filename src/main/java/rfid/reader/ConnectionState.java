/*
 * Connection states with the fixed int values 0, 1 and 2.
 */
package rfid.reader;

public enum ConnectionState {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2);

    private final int value;

    ConnectionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** the state with that value; an unknown value is DISCONNECTED */
    public static ConnectionState fromValue(int value) {
        // Scans the constants in declaration order: 2 gives CONNECTED, while 7 matches none and
        // falls through.
        for (ConnectionState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return DISCONNECTED;
    }
}
