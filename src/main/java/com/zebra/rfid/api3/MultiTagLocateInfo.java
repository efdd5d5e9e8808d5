package com.zebra.rfid.api3;

/**
 * What a multi-tag locate adds to a tag report.
 */
public class MultiTagLocateInfo {

    /**
     * Kept as a string, such as "-50", not parsed to a number.
     */
    String rssiValueLimit;

    public void setRssiValueLimit(String rssiValueLimit) {
        this.rssiValueLimit = rssiValueLimit;
    }
}
