/*
 * Gets and sets the reader parameter BLUE_NAME. It reads the value back as a byte array and writes
 * it as a String, and any exception is rethrown as a BusyException that carries only the message.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

//String,byte[]
class BlueNameAccessor   
    implements ValueAccessor
{
    final RegionTable table;
    BlueNameAccessor(RegionTable table)
    {
        this.table = table;
    }
    public Object get(Object value)
        throws BusyException
    {
        Object retval = value;
        try {
            ReaderProtocol.Response response = table.reader.readParam(ReaderProtocol.ParamId.BLUE_NAME);
            // If the status is not 0, the caller's argument is returned unchanged, so that
            // argument serves as the fallback result.
            if (response.getStatus() == 0)
            {
                retval = (byte[])response.getValue();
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
            table.reader.writeParam(ReaderProtocol.ParamId.BLUE_NAME,(String)value);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return value;
    }
}
