/*
 * Gets and sets the Gen2 M protocol parameter on the reader, and rethrows any exception as a
 * BusyException.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class Gen2MAccessor  
    implements ValueAccessor
{
    final RegionTable table;
    Gen2MAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) 
    throws BusyException
    {
        try {
            return table.reader.getProtocolParam(ReaderProtocol.Gen2Param.Gen2_M);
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
            // A null value sends the default, with param left at 0 and send_default set to true.
            // Any other value must be an Integer and is sent without a range check.
            if (obj == null){
                send_default = true;
            }else {
                param = (Integer)obj;
            }
            table.reader.setProtocolParam(ReaderProtocol.Gen2Param.Gen2_M,param,send_default);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return obj;
    }
}
