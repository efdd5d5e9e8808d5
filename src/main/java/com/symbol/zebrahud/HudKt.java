/*
 * Shared constants for the HUD code: brightness levels, intent action strings for USB connect,
 * disconnect and permission-refused events, a service intent name, the log tag, and the brand
 * names accepted in ALLOWED_BRANDS.
 */
package com.symbol.zebrahud;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class HudKt {
    /**
     * The levels are consecutive indices 0 to 3 in steps of 25 percent, with -1 meaning no valid
     * level.
     */
    public static final int HUD_BRIGHTNESS_INVALID = -1;
    public static final int HUD_BRIGHTNESS_25 = 0;
    public static final int HUD_BRIGHTNESS_50 = 1;
    public static final int HUD_BRIGHTNESS_75 = 2;
    public static final int HUD_BRIGHTNESS_100 = 3;

    // Six15 specific stuff below.
    public static final String SIX15_ACTION_USB_CONNECTED =
        "com.six15.usbservice.USB_CONNECTED";
    public static final String SIX15_ACTION_USB_DISCONNECTED =
        "com.six15.usbservice.USB_DISCONNECTED";
    public static final String SIX15_ACTION_USB_PERMISSION_NOT_GRANTED =
        "com.six15.usbservice.USB_PERMISSION_NOT_GRANTED";
    public static final String SIX15_INTENT_SERVICE =
        "com.six15.hudservice.SERVICE";

    public static final String TAG = "ZebraHud";

    /**
     * Built as a mutable list through Kotlin's arrayListOf and visible only inside this package.
     */
    static final ArrayList<String> ALLOWED_BRANDS = CollectionsKt.arrayListOf(new String[]{"Zebra", "Symbol"});
}
