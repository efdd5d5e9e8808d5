/*
 * get hands back its argument unchanged. set copies an IntHolder's value into the table's
 * fieldValue, or writes 0 when the value is null.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class ObjectFieldAccessor  
    implements ValueAccessor
{
    final RegionTable table;
    ObjectFieldAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) 
    {
        return obj;
    }

    public Object set(Object obj) 
    {
        if (obj == null){
            table.fieldValue = 0;
        }else {
            table.fieldValue = ((IntHolder)obj).value;
        }
        return obj;
    }
}
