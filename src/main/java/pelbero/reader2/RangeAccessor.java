package pelbero.reader2;

import pelbero.reader2.ParamTable.BaseAccessor;

/**
 * Read-only range view; writes fall through to BaseAccessor.
 */
class RangeAccessor extends BaseAccessor
{
    final RegionTable table;
    RangeAccessor(RegionTable table)
    {
        // BaseAccessor is an inner class and needs the table as its enclosing instance
        table.super();
        this.table = table;
    }
    public Object get(Object obj) 
    {
        // Asks the table for the value bounded by 0 and 64.
        return table.getRangeValue(0,64);
    }
}
