package app.rfid.bridge;

public class StringArrayHolder {
    //this class holds a string array that can be set/get

    public String[] values;

    /**
     * The array reference is stored as given, and the public field lets any holder of this object
     * swap it.
     */
    public StringArrayHolder(String[] newValue) {
        this.values = newValue;
    }
}
