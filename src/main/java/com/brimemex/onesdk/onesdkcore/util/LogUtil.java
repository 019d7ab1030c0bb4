package com.brimemex.onesdk.onesdkcore.util;

import android.util.Log;

/**
 * OneSDK's log: debug lines only while the game has turned debug on, warnings always.
 */
public final class LogUtil {
    private static boolean debug;

    private LogUtil() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
