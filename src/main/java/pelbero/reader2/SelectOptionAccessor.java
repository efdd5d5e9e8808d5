/*
 * Reads the SELECT_OPTION parameter as an Integer and writes it from a String. Any exception from
 * the reader or from a cast is rethrown as a BusyException with the same message.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class SelectOptionAccessor 
    implements ValueAccessor
{
    final RegionTable table;
    SelectOptionAccessor(RegionTable table)
    {
        this.table = table;
    }
    public Object get(Object value)
        throws BusyException
    {
        Object retval = value;
        try {
            ReaderProtocol.Response response = table.reader.readParam(ReaderProtocol.ParamId.SELECT_OPTION);
            // Only status 0 replaces the result; any other status returns whatever the caller
            // passed in.
            if (response.getStatus() == 0)
            {
                retval = (Integer)response.getValue();
            }
        } catch (Exception  e)
        {
            throw new BusyException(e.getMessage());
        }
        
        return retval;
    }
    public Object set(Object value)
        throws BusyException
    {
        try {
            // A value that is not a String fails the cast here, and the catch below wraps that
            // failure in a BusyException.
            table.reader.writeParam(ReaderProtocol.ParamId.SELECT_OPTION,(String)value);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return value;
    }
}
