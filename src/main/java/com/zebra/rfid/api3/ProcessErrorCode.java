package com.zebra.rfid.api3;

class ProcessErrorCode {

    /** throws the result of the named operation as an InvalidUsageException */
    static void ThrowException(int hReaderHandle, String context, RFIDResults result, boolean b) throws InvalidUsageException {
        // Always throws, with a message such as "perform: RFID_INVENTORY_IN_PROGRESS".
        throw new InvalidUsageException(context + ": " + result);
    }
}
