// Stand-in for another program's logging class (served by no registry): hands on to android.util.Log.
package com.honeywell.rfidservice.utils;

public class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
