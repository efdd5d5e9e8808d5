// Stand-in for the host client's tag information (the host program is not rebuilt).
package com.sysdevsolutions.external.kclientv50;

public class KExternalRfidTagInformation {

    public String tagID;
    public String readValue;
    public String antennaID;
    public double rssi;
}
