/*
 * Mutable record of one tag read that a reader fills through setters. Only epc, tid, userData,
 * rssi and antenna can be read back; text, crc, pc, reserved, reservedText and timestamp have
 * setters only.
 */
package rfid.model;

/**
 * One tag read: the EPC, the data read with it and how it was received.
 */
public class TagReadEvent {

    private String epc;
    private String tid;
    private String userData;
    /**
     * rssi and antenna stay strings exactly as set, and getAntennaId returns the antenna field, so
     * callers parse any numbers themselves.
     */
    private String rssi;
    private String antenna;
    private String text;
    private String crc;
    private String pc;
    private String reserved;
    private String reservedText;
    /**
     * Stays 0 when it is never set.
     */
    private long timestamp;

    /** the tag's id, its EPC */
    public String getTagId() {
        // Returns epc just as getEpc does, so it is null until setEpc is called.
        return epc;
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getRssi() {
        return rssi;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public String getAntennaId() {
        return antenna;
    }

    public void setAntenna(String antenna) {
        this.antenna = antenna;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCrc(String crc) {
        this.crc = crc;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public void setReservedText(String reservedText) {
        this.reservedText = reservedText;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
