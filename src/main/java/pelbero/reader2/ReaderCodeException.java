package pelbero.reader2;

/**
 * The reader replied with an error status.
 */
public class ReaderCodeException extends BusyException
{
    public ReaderCodeException(int status)
    {
        // Status 0x2A gives "Reader error code 0x002A".
        super(String.format("Reader error code 0x%04X", status));
    }
}
