package pelbero.reader2;

/**
 * The reader reported an internal assertion.
 */
public class ReaderAssertException extends BusyException
{
    /**
     * Caught as a BusyException by anything that handles those.
     */
    public ReaderAssertException(String message)
    {
        super(message);
    }
}
