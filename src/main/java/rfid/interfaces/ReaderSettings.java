package rfid.interfaces;

import rfid.model.ReaderConfig;

/**
 * Module settings (Gen2 config, region, power) and what an inventory selects and returns.
 * A filter of bank 1, bit 0, length 0 and data "00" selects every tag.
 */
public interface ReaderSettings {

    ReaderConfig getConfig();

    boolean setConfig(ReaderConfig config);

    int getRegion();

    boolean setRegion(int region);

    int getTxPower();

    boolean setTxPower(int power);

    /**
     * Positions here count bits, while TagOperations targets count words.
     */
    boolean setInventoryFilter(int bank, int bitPtr, int bitLen, String hex);

    /**
     * Each of these chooses what an inventory returns with every tag.
     */
    boolean setInventoryReadEpc();

    boolean setInventoryReadTid();

    boolean setInventoryReadUser(int offset, int length);
}
