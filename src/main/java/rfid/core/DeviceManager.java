/*
 * Tracks which module ids are powered through one lazily created shared instance; every method
 * synchronizes on it, so calls from several threads see one set.
 */
package rfid.core;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Power switch of the device's modules, by module id (3 is the UHF module).
 */
public class DeviceManager {

    private static DeviceManager instance = null;
    private final Set<Integer> powered = new HashSet<>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Always reports success; an id that is already on stays recorded once.
     */
    public synchronized boolean powerOn(Context context, int id) {
        powered.add(id);
        return true;
    }

    public synchronized boolean powerOff(Context context, int id) {
        return powered.remove(id);
    }
}
