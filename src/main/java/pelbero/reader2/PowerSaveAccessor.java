/*
 * Stores and fetches the TRANSMIT_POWER_SAVE entry in the table's settings. The value is passed to
 * setSetting uncast, including null, and set returns it as given.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class PowerSaveAccessor
    implements ValueAccessor
{
    final RegionTable table;
    PowerSaveAccessor(RegionTable table)
    {
        this.table = table;
    }
    public Object get(Object obj)
    {
        return table.getSetting(RegionTable.SettingKey.TRANSMIT_POWER_SAVE);
    }
    public Object set(Object obj)
    {
        table.setSetting(RegionTable.SettingKey.TRANSMIT_POWER_SAVE, obj);
        return obj;
    }
}
