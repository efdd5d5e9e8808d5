// Stand-in for the host client's plug-in exception (the host program is not rebuilt).
package com.sysdevsolutions.external.kclientv50;

public class KExternalRfidAPIException extends Exception {

    public KExternalRfidAPIException(String message) {
        super(message);
    }
}
