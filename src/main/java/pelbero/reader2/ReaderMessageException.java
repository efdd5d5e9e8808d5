package pelbero.reader2;

/**
 * The reader's reply could not be read: no frame, a bad CRC or an unexpected opcode.
 */
public class ReaderMessageException extends BusyException
{
    /**
     * Caught as a BusyException by anything that handles those.
     */
    public ReaderMessageException(String message)
    {
        super(message);
    }
}
