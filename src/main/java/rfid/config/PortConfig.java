package rfid.config;

/**
 * Where a UHF module sits: the module (power) port and the serial device it speaks on.
 */
public class PortConfig {

    private final String port;
    private final String uart;

    /**
     * Neither value is checked; a null port or uart is kept as given.
     */
    public PortConfig(String port, String uart) {
        this.port = port;
        this.uart = uart;
    }

    /** the built-in module */
    public static PortConfig create() {
        return new PortConfig("UHF", "/dev/ttyS1");
    }

    public String getPort() {
        return port;
    }

    public String getUart() {
        return uart;
    }
}
