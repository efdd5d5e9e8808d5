/*
 * Reads and writes the reader's antenna-connection check setting and turns any failure into a
 * BusyException. On set, a null value asks the reader to apply its default instead of a chosen
 * value.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class AntennaCheckAccessor  
    implements ValueAccessor
{
    final RegionTable table;
    AntennaCheckAccessor(RegionTable table) 
    {
        this.table = table;
    }
    public Object get(Object obj) 
        throws BusyException
    {
        try {
            return table.reader.getReaderConfig(ReaderProtocol.ReaderSetting.Check_Antenna_Connection);
        } catch (Exception  e)
        {
            throw new BusyException(e.getMessage());
        }
    }
    public Object set(Object obj) 
        throws BusyException
    {
        try {
            // When the value is null, param stays 0 and send_default stays true. Otherwise only 0
            // or 1 may pass, so 2 is rejected before the reader is called.
            boolean send_default = true;
            int param = 0;
            if (obj != null){
                send_default = false;
                param = (Integer)obj;
                if (param != 0 && param != 1){
                    // This exception is caught by the catch below and rethrown as a new
                    // BusyException with the same message.
                    throw new BusyException("value must in 0,1");
                }
            }
            table.reader.setReaderConfig(ReaderProtocol.ReaderSetting.Check_Antenna_Connection,param,send_default);
        }catch (Exception e)
        {
            throw new BusyException(e.getMessage());
        }
        return obj;
    }
}
