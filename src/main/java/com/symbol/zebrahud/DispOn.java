/*
 * Holds the disp_on JSON field as text for Gson; getDisplayOn is true only when that text is
 * "true", ignoring case.
 */
package com.symbol.zebrahud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class DispOn {
    @Expose
    @SerializedName("disp_on")
    private String displayOn = "false";

    final public boolean getDisplayOn() {
        return Boolean.parseBoolean(displayOn);
    }
}
