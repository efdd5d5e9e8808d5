package com.symbol.zebrahud;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.Gson;

public final class ScreenDataKt {

    /**
     * Guideline index meaning no guideline; getGuidelineViewID turns it into 0.
     */
    public static final int GUIDELINE_MATCH_PARENT = -1;

    // Take a json string format, parse it and init the screen data object.
    // Returns null if an error occurs.
    public static final ScreenData createScreenData(String json, ScreenData parent) {
        // Any Gson parse error is logged and returns null, so parent is never applied in that
        // case.
        Intrinsics.checkNotNullParameter(json, "json");

        ScreenData screenData = null;
        try {
            screenData = new Gson().fromJson(json, ScreenData.class);
            Intrinsics.checkNotNullExpressionValue(screenData, "Gson().fromJson(json, ScreenData::class.java)");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        // The parsed data is initialized with the parent before being returned.
        screenData.init(parent);
        return screenData;
    }
}
