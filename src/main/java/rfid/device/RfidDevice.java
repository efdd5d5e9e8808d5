package rfid.device;

/**
 * Radio switch of an external reader.
 */
public interface RfidDevice {

    /**
     * Returns nothing, so callers cannot tell whether the switch took effect.
     */
    void setRadioPower(boolean on);
}
