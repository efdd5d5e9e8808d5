/*
 * Fields a reader can report with a tag; TagStorageSettings holds them.
 */
package com.zebra.rfid.api3;

public enum TAG_FIELD {
    PEAK_RSSI
}
