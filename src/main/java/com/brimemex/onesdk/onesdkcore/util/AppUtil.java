/*
 * Reads the app's display label through the package manager and turns it into a String with
 * String.valueOf.
 */
package com.brimemex.onesdk.onesdkcore.util;

import android.app.Activity;

public final class AppUtil {
    private AppUtil() {
    }

    public static String getAppName(Activity activity) {
        return String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    }
}
