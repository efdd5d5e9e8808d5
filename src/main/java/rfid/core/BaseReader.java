package rfid.core;

/**
 * Base of the readers.
 */
public abstract class BaseReader {
}
