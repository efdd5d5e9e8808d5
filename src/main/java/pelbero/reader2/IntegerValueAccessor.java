/*
 * Passes get and set through to the table's integer value. get ignores its argument, and set
 * returns the argument it was given.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class IntegerValueAccessor   
    implements ValueAccessor
{
    final RegionTable table;
    IntegerValueAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) {
        return table.getIntegerValue();
    }

    public Object set(Object obj) 
    {
        table.setIntegerValue((Integer)obj);
        return obj;
    }
}
