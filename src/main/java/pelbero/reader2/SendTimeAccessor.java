/*
 * Reads the SENDTIME parameter and writes it as a String. Every exception from the reader call or
 * a cast reaches the caller as a BusyException that carries only the message.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

//String,Integer
class SendTimeAccessor   
    implements ValueAccessor
{
    final RegionTable table;
    SendTimeAccessor(RegionTable table)
    {
        this.table = table;
    }
    public Object get(Object value)
        throws BusyException
    {
        Object retval = value;
        try {
            ReaderProtocol.Response response = table.reader.readParam(ReaderProtocol.ParamId.SENDTIME);
            // A status other than 0 leaves the argument given to get as the result, so that
            // argument serves as the fallback.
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
            // set returns its input unchanged, not a value confirmed by the reader.
            table.reader.writeParam(ReaderProtocol.ParamId.SENDTIME,(String)value);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return value;
    }
}
