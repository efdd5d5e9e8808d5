/*
 * Reads the SELECT_ADDRESS parameter as an Integer and limits it to a fixed range, then writes it
 * from a String. Every exception, including a failed cast, is rethrown as a BusyException.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class SelectAddressAccessor
    implements ValueAccessor
{
    final RegionTable table;
    SelectAddressAccessor(RegionTable table)
    {
        this.table = table;
    }

    public Object get(Object value)
        throws BusyException
    {
        Object retval = value;
        try {
            ReaderProtocol.Response response = table.reader.readParam(ReaderProtocol.ParamId.SELECT_ADDRESS);
            // A status other than 0 skips the range check and returns the caller's argument.
            if (response.getStatus() == 0)
            {
                Integer result = (Integer)response.getValue();
                // Values from 0 to 5120 inclusive are kept as read, and anything else becomes 0.
                // For example, 5120 stays 5120, while 6000 or -1 is returned as 0.
                if (result >= 0 && result <= 5120)
                    retval = result;
                else
                    retval = Integer.valueOf(0);
            }
        } catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return retval;
    }
    public Object set(Object value)
        throws BusyException
    {
        try {
            table.reader.writeParam(ReaderProtocol.ParamId.SELECT_ADDRESS,(String)value);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return value;
    }
}
