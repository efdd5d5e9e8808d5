/*
 * Reads the READ_MODE parameter and writes it as a String. Every exception from the reader call or
 * a cast reaches the caller as a BusyException that carries only the message.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

//String,Integer
class ReadModeAccessor 
    implements ValueAccessor
{
    final RegionTable table;
    ReadModeAccessor(RegionTable table)
    {
        this.table = table;
    }
    public Object get(Object value)
        throws BusyException
    {
        Object retval = value;
        try {
            ReaderProtocol.Response response = table.reader.readParam(ReaderProtocol.ParamId.READ_MODE);
            // When the status is not 0, the argument given to get is returned as is, so that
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
            // A value that is not a String fails the cast here and is rethrown through the catch
            // below.
            table.reader.writeParam(ReaderProtocol.ParamId.READ_MODE,(String)value);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return value;
    }
}
