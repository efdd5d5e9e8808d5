package app.rfid.bridge;

public class StringHolder {
    //this class holds a string value that can be set/get

    public String value;

    /**
     * The public field lets code given this holder replace the value so the caller sees it.
     */
    public StringHolder(String newValue) {
        this.value = newValue;
    }
}
