/*
 * Reads the REGION parameter as an Integer and writes it from a String. Every failure from the
 * reader or from a cast becomes a BusyException that carries only the message.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class RegionAccessor
    implements ValueAccessor
{
    final RegionTable table;
    RegionAccessor(RegionTable table)
    {
        this.table = table;
    }
    public Object get(Object value)
        throws BusyException
    {
        Object retval = value;
        try {
            ReaderProtocol.Response response = table.reader.readParam(ReaderProtocol.ParamId.REGION);
            // A status other than 0 keeps the argument passed to get as the result.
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
            table.reader.writeParam(ReaderProtocol.ParamId.REGION,(String)value);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return value;
    }
}
