// Stand-in for the host client's events interface (the host program is not rebuilt): the host
// hands it to the plug-in and receives tags and trigger events through it.
package com.sysdevsolutions.external.kclientv50;

public interface KExternalEventsInterfaceI {

    boolean RequestAndroidPermission(String permission);

    void RfidTagFound(KExternalRfidTagInformation tag);

    void ScannerTriggerPressed();

    void ScannerTriggerReleased();
}
