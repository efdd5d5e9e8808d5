/*
 * Gson-mapped IMU sample whose single-letter JSON keys hold accelerometer, gyroscope, magnetometer
 * and quaternion lists and a temperature. A list key absent from the JSON leaves that getter
 * returning null, while temperature defaults to 0.0.
 */
package com.symbol.zebrahud;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImuData {
    @Expose
    @SerializedName("A")
    private List<Double> accelerometer = null;

    @Expose
    @SerializedName("G")
    private List<Double> gyroscope = null;

    @Expose
    @SerializedName("M")
    private List<Double> magnetometer = null;

    @Expose
    @SerializedName("Q")
    private List<Double> quaternion = null;

    @Expose
    @SerializedName("T")
    private Double temperature = 0.0;

    public List<Double> getA() {
        return this.accelerometer;
    }

    public List<Double> getG() {
        return this.gyroscope;
    }

    public List<Double> getM() {
        return this.magnetometer;
    }

    public List<Double> getQ() {
        return this.quaternion;
    }

    public Double getT() {
        return this.temperature;
    }

    @Override
    public String toString() {
        // Produces text such as "A[1.0, 2.0] G[...] M[...] Q[...] T[21.5]", where null lists print
        // as "null".
        return "A" + String.valueOf(this.getA()) + " G" + String.valueOf(this.getG())
            + " M" + String.valueOf(this.getM()) + " Q" + String.valueOf(this.getQ()) + " T["
            + String.valueOf(this.getT()) + "]";
    }
}
