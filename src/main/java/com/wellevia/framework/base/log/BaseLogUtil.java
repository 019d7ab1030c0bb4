/*
 * Debug log output of the base framework, all written under one tag.
 */
package com.wellevia.framework.base.log;

import android.util.Log;

public final class BaseLogUtil {
    private static final String TAG = "BaseFramework";

    private BaseLogUtil() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
