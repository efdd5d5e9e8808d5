package com.zebra.rfid.api3;

/**
 * Tells the application that read events are waiting.
 */
public class Events {

    private final Runnable readEventListener;

    public Events(Runnable readEventListener) {
        this.readEventListener = readEventListener;
    }

    /** runs the listener, if any, on the calling thread */
    void notifyReadEventSchedule() {
        // A null listener is allowed; notifications are then dropped.
        if (readEventListener != null) {
            readEventListener.run();
        }
    }
}
