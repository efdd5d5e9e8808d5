package com.symbol.zebrahud;

/**
 * Kind of a widget in a screen layout.
 */
public enum WidgetType {
    /**
     * Gson maps JSON "type" values to constants by name, so renaming one breaks existing layouts.
     */
    TEXT,
    IMAGE
}
