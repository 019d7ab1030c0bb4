package com.wellevia.dfga.sdk.utils;

import android.util.Log;

/**
 * Log output of the dfga device-info helpers.
 */
final class Logger {
    private static final String TAG = "WelleviaDfga";

    private Logger() {
    }

    static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
