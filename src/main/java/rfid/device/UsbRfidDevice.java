package rfid.device;

import com.rscja.team.mtk.deviceapi.DeviceAPI;

import pelbero.uhf.UhfReader;
import rfid.config.PortConfig;
import rfid.reader.ScannerTriggerListener;

/**
 * The UHF module command set over the USB serial port, with the module's trigger key.
 */
public class UsbRfidDevice extends UhfReader implements RfidDevice {

    private static UsbRfidDevice instance = null;

    /**
     * One shared instance, created on first call; synchronized so two threads cannot create two.
     */
    public static synchronized UsbRfidDevice getInstance() {
        if (instance == null) {
            instance = new UsbRfidDevice();
        }
        return instance;
    }

    protected UsbRfidDevice() {
        // Replaces the inherited config, so this reader uses the USB serial device rather than the
        // one of PortConfig.create().
        config = new PortConfig("USB", "/dev/ttyUSB0");
    }

    /**
     * Key presses and releases of the module go to the listener; null stops them.
     */
    public void setTriggerListener(final ScannerTriggerListener listener) {
        if (listener == null) {
            getDeviceApi().setKeyCallback(null);
            return;
        }
        getDeviceApi().setKeyCallback(new DeviceAPI.KeyCallback() {
            @Override
            public void onKeyDown(int key) {
                listener.onScannerTriggerPressed(key);
            }

            @Override
            public void onKeyUp(int key) {
                listener.onScannerTriggerReleased(key);
            }
        });
    }

    @Override
    public synchronized boolean free() {
        // The key callback goes before the module is freed, so no press reaches the listener of a
        // freed reader.
        setTriggerListener(null);
        return super.free();
    }

    @Override
    public void setRadioPower(boolean on) {
        getDeviceApi().setRadioPower(on);
    }
}
