package rfid.transport;

/**
 * The serial link to a reader module.
 */
public interface ReaderTransport {

    /**
     * open, close, flush, write and read can throw TransportException; clearInput cannot.
     */
    void open() throws TransportException;

    void close() throws TransportException;

    /** drops any pending input */
    void flush() throws TransportException;

    /** drops any pending input */
    void clearInput();

    void setBaudRate(int baudRate) throws TransportException;

    /**
     * read throws when no byte arrives within this timeout.
     */
    void setReadTimeout(int timeout);

    void setWriteTimeout(int timeout);

    void write(byte[] buf, int off, int len) throws TransportException;

    /**
     * Copies up to len received bytes into buf and returns how many; throws when nothing arrives
     * within the read timeout.
     */
    int read(byte[] buf, int off, int len) throws TransportException;

    /** keeps a value about the module, such as its VERSION reply */
    void setParam(String key, byte[] value);
}
