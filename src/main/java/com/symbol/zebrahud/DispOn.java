package com.symbol.zebrahud;

import pelbero.T2.a;
import pelbero.T2.c;

/**
 * JSON model holding the display-on flag as a string.
 */
public final class DispOn {
    @a
    @c("disp_on")
    private String displayOn = "false";

    final public boolean getDisplayOn() {
        // Anything other than "true" (ignoring case), including null, reads as false.
        return Boolean.parseBoolean(displayOn);
    }
}
