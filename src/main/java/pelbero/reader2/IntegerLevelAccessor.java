/*
 * Gets and sets the reader's channel and rejects negative numbers before the write. Every failure
 * reaches the caller as a BusyException.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class IntegerLevelAccessor   
    implements ValueAccessor
{
    final RegionTable table;
    IntegerLevelAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) 
        throws BusyException
    {
        try {
            return table.reader.getChannel();
        } catch (Exception  e)
        {
            throw new BusyException(e.getMessage());
        }
    }
    public Object set(Object obj) 
        throws BusyException
    {
        try {
            boolean send_default = false;
            int param = 0;
            if (obj == null){
                send_default = true;
            }else {
                param = (Integer)obj;
            }
            // A null value arrives here as 0 with send_default true and passes the check. A value
            // of -1 is rejected, and the catch below rethrows that rejection with the same
            // message.
            if (param < 0){
                throw new BusyException("value must not less 0");
            }
            table.reader.setChannel(param,send_default);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return obj;
    }
}
