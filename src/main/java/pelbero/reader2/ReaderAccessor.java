/*
 * get returns the table's handle. set first passes the new ReaderHandle to attachHandle and then
 * stores it in the table's handle field.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ReaderHandle;
import pelbero.reader2.ParamTable.ValueAccessor;

class ReaderAccessor implements ValueAccessor {

    final RegionTable table;

    ReaderAccessor(RegionTable table) {
        this.table = table;
    }

    public Object get(Object obj) {
        return table.getHandle();
    }

    public Object set(Object obj) {
        // If attachHandle throws, the next line does not run and the handle field keeps its
        // previous value.
        table.attachHandle((ReaderHandle) obj);
        table.handle = (ReaderHandle) obj;
        return obj;
    }
}
