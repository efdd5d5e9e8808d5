/*
 * Holds the OS release, build ID, model and maker of an Android device, either passed in or read
 * from Build for the current device. Two descriptions are compared as a score from 0 to 4.
 */
package pelbero.device;

import android.os.Build;

import pelbero.logging.LogUtil;

/**
 * describes an android device build
 *
 * Fields:
 *
 *  - release: OS version (e.g. 5.1.1)
 *  - buildId: build number
 *  - model: device model
 *  - manufacturer: maker
 *
 * It is also possible to compare two descriptions, achieving a matching-score
 * from 0 to 4
 *
 */
public class DeviceModel {


    String release;
    String buildId;
    String model;
    String manufacturer;

    public DeviceModel(String release, String buildId, String model, String manufacturer) {
        this.release = release;
        this.buildId = buildId;
        this.model = model;
        this.manufacturer = manufacturer;
    }

    static public DeviceModel current() {
        return new DeviceModel(Build.VERSION.RELEASE, Build.ID, Build.MODEL, Build.MANUFACTURER);
    }

    public String getBuildId() {
        return buildId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getRelease() {
        return release;
    }

    /**
     * Each level adds a point only when every earlier level matched: manufacturer ignoring case,
     * then exact model, build ID and release. Example: same maker and model but a different build
     * ID gives 2, even when the releases are equal.
     */
    public int matchScore(DeviceModel other) {
        int score = 0;
        if (manufacturer.equalsIgnoreCase(other.manufacturer)) {
            score++;
        }
        if (score == 1 && this.model.equals(other.model)) {
            score++;
        }
        if (score == 2  && buildId.equals(other.buildId)) {
            score ++;
        }
        if (score == 3 && release.equals(other.release)) {
            score += 1;
        }
        // Each comparison logs its score together with both descriptions.
        LogUtil.log("AndroidModel", "Score is %s for %s compared to %s", score, toString(), other);
        return score;
    }

    /**
     * Fields are listed in the same order that matchScore compares them.
     */
    public String toString() {
        return manufacturer + ";" + model + ";" + buildId + ";" + release;
    }
}
