// Stand-in for the host client's key event handler base (the host program is not rebuilt):
// the host forwards its activity's keys through these methods.
package com.sysdevsolutions.external.kclientv50;

import android.app.Activity;
import android.view.KeyEvent;

public class KExternalEventsHandler {

    public void onKeyDown(Activity activity, int keyCode, KeyEvent event) {
    }

    public void onKeyUp(Activity activity, int keyCode, KeyEvent event) {
    }
}
