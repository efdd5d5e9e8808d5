/*
 * Reads and writes the reader's region, wrapping any exception in a BusyException.
 */
package pelbero.reader2;

import pelbero.reader.Region;
import pelbero.reader2.ParamTable.ValueAccessor;

//Region
class EnumAccessor 
    implements ValueAccessor
{
    final RegionTable table;
    EnumAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) 
        throws BusyException
    {
        try {
            return table.reader.getRegion();
        } catch (Exception  e)
        {
            throw new BusyException(e.getMessage());
        }
    }
    public Object set(Object obj) 
        throws BusyException
    {
        try {
            // A null value asks for the default: param stays Region.NA and send_default becomes
            // true. Any other value must be a Region, or the cast fails and that failure surfaces
            // as a BusyException.
            boolean send_default = false;
            Region param = Region.NA;
            if (obj == null){
                send_default = true;
            }else {
                param = (Region)obj;
            }
            table.reader.setRegion(param,send_default);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return obj;
    }
}
