package rfid.reader;

/**
 * Trigger key presses and releases of a reader; the int is the value the device reports.
 */
public interface ScannerTriggerListener {

    /**
     * UsbRfidDevice passes its module's key code here, not a count.
     */
    void onScannerTriggerPressed(int count);

    void onScannerTriggerReleased(int count);
}
