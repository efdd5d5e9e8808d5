/*
 * Sends get and set straight to the table's delegated integer. set returns its own argument, not a
 * value read back from the table.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class DelegatedIntAccessor  
    implements ValueAccessor
{
    final RegionTable table;
    DelegatedIntAccessor(RegionTable table) {
        this.table = table;
    }
    public Object get(Object obj) 
    {
        return table.getDelegatedInt();
    }

    public Object set(Object obj) {
        table.setDelegatedInt((Integer)obj);
        return obj;
    }
}
