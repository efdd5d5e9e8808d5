/*
 * Gets and sets the reader's profile. get wraps any exception in a BusyException, while set
 * converts only two exception types, as described on that method.
 */
package pelbero.reader2;

import pelbero.reader.ParamException;
import pelbero.reader2.ParamTable.ValueAccessor;
import rfid.transport.TransportException;

class OperationAccessor   
    implements ValueAccessor
{
    final RegionTable table;
    OperationAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) 
        throws BusyException
    {
        try {
            return table.reader.getProfile();
        } catch (Exception  e)
        {
            throw new BusyException(e.getMessage());
        }
    }
    /**
     * Transport and parameter errors are rethrown as ReaderMessageException, so a failed write is
     * not taken for a stored value.
     */
    public Object set(Object obj) 
        throws ReaderCodeException, ReaderMessageException, ReaderAssertException
    {
        // Only TransportException and ParamException are caught here. Any other exception, such as
        // a ClassCastException from a value that is not an Integer, propagates unwrapped.
        try {
            table.reader.setProfile((Integer)obj);
        }catch (TransportException e)
        {
            throw new ReaderMessageException(e.getMessage());
        }catch (ParamException e)
        {
            throw new ReaderMessageException(e.getMessage());
        }
        return obj;
    }
}
