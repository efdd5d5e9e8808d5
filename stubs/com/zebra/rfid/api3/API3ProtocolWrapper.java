// Stand-in for the RFID reader's protocol layer (a device): writes the report fields of the
// simulated reader kept by API3Wrapper.
package com.zebra.rfid.api3;

public class API3ProtocolWrapper {

    public static void SetTagStorageSettings(int hReaderHandle, TagStorageSettings settings) {
        synchronized (API3Wrapper.class) {
            API3Wrapper.reader(hReaderHandle).tagFields = settings.getTagFields().clone();
        }
    }
}
