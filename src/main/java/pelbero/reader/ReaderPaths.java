/*
 * Collects the string keys of reader settings as static fields. Most are slash-separated paths
 * under /reader/, a few sit under comm/, a large group are flat InitMode_ names, and POWER_ON has
 * no prefix. Declaration order has no effect on any value; InitMode_ keys are interleaved among
 * the /reader/ paths.
 */
package pelbero.reader;

/**
 * Abstract with only static members, so the keys are read through the class and no instance is
 * needed.
 */
public abstract class ReaderPaths {
	/**
	 * The fields are static but not final, so they are not compile-time constants: each use reads
	 * the current field, and any code may reassign a key for every reader in the same class
	 * loader.
	 */
	public static String RADIO_TEMPERATURE = "/reader/radio/temperature";
	public static String READ_PLAN = "/reader/read/plan";
	public static String READ_FILTER = "/reader/read/filter";
	public static String REGION_ID = "/reader/region/id";
	public static String SUPPORTED_REGIONS = "/reader/region/supportedRegions";
	public static String HOP_TABLE = "/reader/region/hopTable";
	public static String TAGOP_ANTENNA = "/reader/tagop/antenna";
	public static String TAGOP_PROTOCOL = "/reader/tagop/protocol";
	public static String HARDWARE_VERSION = "/reader/version/hardware";
	public static String SOFTWARE_VERSION = "/reader/version/software";
	public static String SUPPORTED_PROTOCOLS = "/reader/version/supportedProtocols";
	/**
	 * The perma_ keys put their suffix straight after /reader/perma_ rather than after another
	 * slash, and the suffixes mix case and underscores without following the field names.
	 */
	public static String PERMA_ANTENNA_POWER = "/reader/perma_ANTNPOWER";
	public static String PERMA_WORK_PROFILE = "/reader/perma_WORKPROFILE";
	public static String PERMA_FREQUENCY = "/reader/perma_FRENQENCY";
	public static String PERMA_FREQUENCY_TIME = "/reader/perma_FRENQENCYtime";
	public static String PERMA_REGION = "/reader/perma_REGION";
	public static String PERMA_READER_CONFIG_CHECK_ANT = "/reader/perma_READERCONFIG_checkant";
	public static String PERMA_GEN2_SESSION = "/reader/perma__PROTOCOL_gen2session";
	public static String PERMA_GEN2_TARGET = "/reader/perma_PROTOCOL_gen2target";
	public static String PERMA_GEN2_Q = "/reader/perma_PROTOCOL_gen2q";
	public static String PERMA_GEN2_MILLER = "/reader/perma_PROTOCOL_gen2Miler";
	public static String PERMA_RESET = "/reader/perma_RESET";
	/**
	 * Unlike the /reader/ paths, the comm/ keys have no leading slash, so a test for a "/reader/"
	 * or "/" prefix does not match them.
	 */
	public static String COMM_MODULE = "comm/module";
	public static String COMM_MODE = "comm/mode";
	public static String COMM_HARDWARE = "comm/hardware";
	public static String COMM_IS_GPIO_CTRL_ANT = "comm/isgpiocrtant";
	public static String IP_INFO = "/reader/ipinfo";
	public static String COMM_GPIO_CTRL_ANTS = "comm/gpioctrants";
	public static String COMMAND_TIMEOUT = "/reader/commandTimeout";
	/**
	 * The InitMode_ keys contain no slash at all; they run through INIT_MODE_XBCUSTOM, alternating
	 * with /reader/ paths.
	 */
	public static String INIT_MODE_APP_SIGN = "InitMode_APP_SIGN";
	public static String TRANSPORT_TIMEOUT = "/reader/transportTimeout";
	public static String INIT_MODE_WORK_MODE = "InitMode_WORK_MODE";
	public static String ANTENNA_CHECK_PORT = "/reader/antenna/checkPort";
	public static String INIT_MODE_TIMEOUT = "InitMode_TIMEOUT";
	public static String ANTENNA_CONNECTED_PORT_LIST = "/reader/antenna/connectedPortList";
	public static String INIT_MODE_SELECT_OPTION = "InitMode_SELECT_OPTION";
	public static String ANTENNA_PORT_LIST = "/reader/antenna/portList";
	public static String INIT_MODE_SELECT_ADDRESS = "InitMode_SELECT_ADDRESS";
	/**
	 * GEN2_ keys share /reader/gen2/, and their last segments keep mixed case such as BLF and
	 * Tari.
	 */
	public static String GEN2_ACCESS_PASSWORD = "/reader/gen2/accessPassword";
	public static String INIT_MODE_SELECT_LENGTH = "InitMode_SELECT_LENGTH";
	public static String GEN2_WRITE_MODE = "/reader/gen2/writeMode";
	public static String INIT_MODE_SELECT_FILTER_DATA = "InitMode_SELECT_FILTER_DATA";
	public static String GEN2_BLF = "/reader/gen2/BLF";
	public static String INIT_MODE_RFU = "InitMode_RFU";
	public static String GEN2_Q = "/reader/gen2/q";
	public static String INIT_MODE_POWER = "InitMode_POWER";
	public static String GEN2_TAG_ENCODING = "/reader/gen2/tagEncoding";
	public static String INIT_MODE_REGION = "InitMode_REGION";
	public static String GEN2_SESSION = "/reader/gen2/session";
	public static String INIT_MODE_RFU2 = "InitMode_RFU2";
	public static String GEN2_TARGET = "/reader/gen2/target";
	public static String INIT_MODE_FREQUENCY = "InitMode_FREQUENCY";
	public static String GEN2_TARI = "/reader/gen2/Tari";
	public static String INIT_MODE_HIGH_RSSI = "InitMode_HIGH_RSSI";
	public static String GPIO_INPUT_LIST = "/reader/gpio/inputList";
	public static String INIT_MODE_SESSION = "InitMode_SESSION";
	public static String GPIO_OUTPUT_LIST = "/reader/gpio/outputList";
	public static String INIT_MODE_TARGET = "InitMode_TARGET";
	public static String POWER_MODE = "/reader/powerMode";
	public static String INIT_MODE_SENDTIME = "InitMode_SENDTIME";
	public static String ENABLE_POWER_SAVE = "/reader/radio/enablePowerSave";
	public static String INIT_MODE_Q_VALUE = "InitMode_Q_VALUE";
	/**
	 * POWER_ON is the only key with neither a slash nor the InitMode_ prefix.
	 */
	public static String POWER_ON = "Powneron";
	public static String INIT_MODE_READ_BANK = "InitMode_READ_BANK";
	/**
	 * Power settings share /reader/radio/ with the temperature and power-save keys.
	 */
	public static String RADIO_POWER_MAX = "/reader/radio/powerMax";
	public static String INIT_MODE_READ_ADDRESS = "InitMode_READ_ADDRESS";
	public static String RADIO_POWER_MIN = "/reader/radio/powerMin";
	public static String INIT_MODE_READ_LENGTH = "InitMode_READ_LENGTH";
	public static String PORT_READ_POWER_LIST = "/reader/radio/portReadPowerList";
	public static String INIT_MODE_READ_PASSWORD = "InitMode_READ_PASSWORD";
	public static String PORT_WRITE_POWER_LIST = "/reader/radio/portWritePowerList";
	public static String INIT_MODE_READ_MODE = "InitMode_READ_MODE";
	public static String PORT_POWER_LIST = "/reader/radio/portPowerList";
	public static String INIT_MODE_BLUE_NAME = "InitMode_BLUE_NAME";
	public static String READ_POWER = "/reader/radio/readPower";
	public static String INIT_MODE_XBCUSTOM = "InitMode_XBCUSTOM";
	public static String WRITE_POWER = "/reader/radio/writePower";

}
