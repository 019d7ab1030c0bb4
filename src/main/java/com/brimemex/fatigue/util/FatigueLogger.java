package com.brimemex.fatigue.util;

import android.util.Log;

/**
 * The fatigue part's log. Debug lines are written when the tag is loggable at DEBUG
 * (setprop log.tag.FatiguePlatform DEBUG); errors always.
 */
public class FatigueLogger {

    private static final String LOG_TAG = "FatiguePlatform";

    public static boolean isEnabled() {
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    public static void debug(String tag, String msg) {
        if (isEnabled()) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
