package com.zebra.rfid.api3;

/** Gen2 inventory sessions */
public enum SESSION {
    /**
     * The ordinal equals the session number, S0 to S3.
     */
    SESSION_S0, SESSION_S1, SESSION_S2, SESSION_S3
}
