package com.brimemex.fatigue.common;

import android.content.Context;

/**
 * The application context of the fatigue part, kept when AceManager starts.
 */
public class AppContextHelper {

    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }
}
