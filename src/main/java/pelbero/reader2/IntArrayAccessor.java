/*
 * Gets and sets the reader's frequency list as an int array, wrapping any failure in a
 * BusyException.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

//int[]
class IntArrayAccessor  
    implements ValueAccessor
{
    final RegionTable table;
    IntArrayAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) 
        throws BusyException
    {
        try {
            return table.reader.getFrequencies();
        } catch (Exception  e)
        {
            throw new BusyException(e.getMessage());
        }
    }
    public Object set(Object obj) 
        throws BusyException
    {
        try {
            boolean send_default = true;
            int[] param = null;
            // For null, a null array is passed to setFrequencies with send_default true. Otherwise
            // the value is cast to int[] and sent with send_default false.
            if (obj != null){
                send_default = false;
                param = (int[])obj;
            }
            table.reader.setFrequencies(param,send_default);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return obj;
    }
}
