package pelbero.reader2;

/**
 * The reader could not do what was asked.
 */
public class BusyException extends Exception
{
    /**
     * Checked exception; ParamTable also throws it for an unknown path.
     */
    public BusyException(String message)
    {
        super(message);
    }
}
