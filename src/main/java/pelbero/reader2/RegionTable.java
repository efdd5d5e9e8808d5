/*
 * Registers an accessor, built with this table, for each ReaderPaths key, so ParamTable.readPath
 * and writePath on those keys go through that accessor. The table also holds plain fields shared
 * with the accessors: a handle, a field value, a delegated int, an Integer value and a map of
 * settings, each with a getter and a setter. regionCodes turns a RegionCode into the number the
 * module uses. ReadBuffer holds received bytes together with a counter of recovered errors.
 */
package pelbero.reader2;

import java.util.EnumMap;
import java.util.Map;

import pelbero.reader.ReaderPaths;

/**
 * The settings of an SLR module by ReaderPaths key, read and written through its ReaderProtocol.
 */
public class RegionTable extends ParamTable
{
    /** the module's code of each region */
    static final Map<RegionKeys.RegionCode, Integer> regionCodes = new EnumMap<RegionKeys.RegionCode, Integer>(RegionKeys.RegionCode.class);

    /**
     * Every RegionCode constant gets a code here, so get never returns null for a non-null key.
     */
    static
    {
        regionCodes.put(RegionKeys.RegionCode.NA, 0x01);
        regionCodes.put(RegionKeys.RegionCode.KR, 0x03);
        regionCodes.put(RegionKeys.RegionCode.IN, 0x04);
        regionCodes.put(RegionKeys.RegionCode.PRC, 0x06);
        regionCodes.put(RegionKeys.RegionCode.EU3, 0x08);
        regionCodes.put(RegionKeys.RegionCode.PRC2, 0x0A);
    }

    enum SettingKey
    {
        TRANSMIT_POWER_SAVE
    }

    final ReaderProtocol reader;
    ReaderHandle handle;
    int fieldValue;
    private int delegatedInt;
    private Integer integerValue;
    /**
     * An EnumMap keyed by SettingKey; a key that was never set reads as null.
     */
    private final Map<SettingKey, Object> settings = new EnumMap<SettingKey, Object>(SettingKey.class);

    public RegionTable(ReaderProtocol reader)
    {
        this.reader = reader;
        // Each path gets its own accessor. register is a map put, so registering a path twice
        // would replace the earlier accessor.
        register(ReaderPaths.PERMA_ANTENNA_POWER, new TripleArrayAccessor(this));
        // PORT_POWER_LIST is held only in the table: its BaseAccessor hands back whatever was last
        // written.
        register(ReaderPaths.PORT_POWER_LIST, new BaseAccessor());
        register(ReaderPaths.PERMA_FREQUENCY, new IntArrayAccessor(this));
        register(ReaderPaths.PERMA_FREQUENCY_TIME, new IntegerLevelAccessor(this));
        register(ReaderPaths.PERMA_REGION, new EnumAccessor(this));
        register(ReaderPaths.PERMA_READER_CONFIG_CHECK_ANT, new AntennaCheckAccessor(this));
        register(ReaderPaths.PERMA_GEN2_Q, new Gen2QAccessor(this));
        register(ReaderPaths.PERMA_GEN2_MILLER, new Gen2MAccessor(this));
        register(ReaderPaths.PERMA_WORK_PROFILE, new OperationAccessor(this));
        register(ReaderPaths.INIT_MODE_SELECT_OPTION, new SelectOptionAccessor(this));
        register(ReaderPaths.INIT_MODE_SELECT_ADDRESS, new SelectAddressAccessor(this));
        register(ReaderPaths.INIT_MODE_SELECT_LENGTH, new SelectLengthAccessor(this));
        register(ReaderPaths.INIT_MODE_SELECT_FILTER_DATA, new SelectFilterDataAccessor(this));
        register(ReaderPaths.INIT_MODE_RFU, new RfuAccessor(this));
        register(ReaderPaths.INIT_MODE_POWER, new PowerAccessor(this));
        register(ReaderPaths.INIT_MODE_REGION, new RegionAccessor(this));
        register(ReaderPaths.INIT_MODE_RFU2, new Rfu2Accessor(this));
        register(ReaderPaths.INIT_MODE_FREQUENCY, new FrequencyAccessor(this));
        register(ReaderPaths.INIT_MODE_HIGH_RSSI, new HighRssiAccessor(this));
        register(ReaderPaths.INIT_MODE_SESSION, new SessionAccessor(this));
        register(ReaderPaths.INIT_MODE_TARGET, new TargetAccessor(this));
        register(ReaderPaths.INIT_MODE_SENDTIME, new SendTimeAccessor(this));
        register(ReaderPaths.INIT_MODE_Q_VALUE, new QValueAccessor(this));
        register(ReaderPaths.INIT_MODE_READ_BANK, new ReadBankAccessor(this));
        register(ReaderPaths.INIT_MODE_READ_ADDRESS, new ReadAddressAccessor(this));
        register(ReaderPaths.INIT_MODE_READ_LENGTH, new ReadLengthAccessor(this));
        register(ReaderPaths.INIT_MODE_READ_PASSWORD, new ReadPasswordAccessor(this));
        register(ReaderPaths.INIT_MODE_READ_MODE, new ReadModeAccessor(this));
        register(ReaderPaths.INIT_MODE_BLUE_NAME, new BlueNameAccessor(this));
        register(ReaderPaths.INIT_MODE_XBCUSTOM, new XbUpdaAccessor(this));
        register(ReaderPaths.ENABLE_POWER_SAVE, new PowerSaveAccessor(this));
        register(ReaderPaths.TRANSPORT_TIMEOUT, new DelegatedIntAccessor(this));
        register(ReaderPaths.COMMAND_TIMEOUT, new IntegerValueAccessor(this));
        register(ReaderPaths.COMM_HARDWARE, new ReaderAccessor(this));
        register(ReaderPaths.COMM_MODE, new ObjectFieldAccessor(this));
        register(ReaderPaths.POWER_MODE, new RangeAccessor(this));
    }

    ReaderHandle getHandle()
    {
        return handle;
    }

    void attachHandle(ReaderHandle handle)
    {
        this.handle = handle;
    }

    int getDelegatedInt()
    {
        return delegatedInt;
    }

    void setDelegatedInt(int value)
    {
        delegatedInt = value;
    }

    Integer getIntegerValue()
    {
        return integerValue;
    }

    void setIntegerValue(Integer value)
    {
        integerValue = value;
    }

    /** the field value, kept within [min, max] */
    Object getRangeValue(int min, int max)
    {
        // Clamps without changing fieldValue: with min 5 and max 30, a field value of 40 gives 30
        // and -2 gives 5. The result is boxed to Integer.
        return Math.max(min, Math.min(max, fieldValue));
    }

    Object getSetting(SettingKey key)
    {
        return settings.get(key);
    }

    void setSetting(SettingKey key, Object value)
    {
        settings.put(key, value);
    }

    /**
     * Bytes received from the module, for TagResponse to parse; it counts the errors it recovers
     * from.
     */
    public static class ReadBuffer extends ReaderProtocol.ByteBuffer2
    {
        long startTime;
        long timeout = 3000;
        boolean errorRecovery = false;
        private int errors;

        public ReadBuffer(int size)
        {
            super(size);
            writeIndex = 0;
            startTime = System.currentTimeMillis();
        }

        boolean isErrorOverflow()
        {
            // Counts this error first and then compares, so the first ten calls return false and
            // the eleventh and every later call return true.
            return ++errors > 10;
        }
    }
}
