/*
 * Result codes; ProcessErrorCode puts one into an InvalidUsageException message.
 */
package com.zebra.rfid.api3;

public enum RFIDResults {
    RFID_API_SUCCESS,
    RFID_INVENTORY_IN_PROGRESS,
    RFID_NO_INVENTORY_IN_PROGRESS
}
