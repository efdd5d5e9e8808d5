/*
 * Gets and sets the Gen2 Q protocol parameter. It checks the upper bound before writing and
 * rethrows any failure as a BusyException.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class Gen2QAccessor  
    implements ValueAccessor
{
    final RegionTable table;
    Gen2QAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) 
    throws BusyException
    {
        try {
            return table.reader.getProtocolParam(ReaderProtocol.Gen2Param.Gen2_Q);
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
            // This check runs after the null branch, so a null value arrives here as 0 and passes.
            // A value of 16 is rejected before setProtocolParam runs, and the catch below rethrows
            // that rejection with the same message.
            if (param > 15 ){
                throw new BusyException("value must in -1~15");
            }
            table.reader.setProtocolParam(ReaderProtocol.Gen2Param.Gen2_Q,param,send_default);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return obj;
    }
}
