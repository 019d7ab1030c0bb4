/*
 * Debug logging under the tag OneSDKBridge, where a null message prints as "null".
 */
package com.brimemex.onesdk.bridge.utils;

import android.util.Log;

public final class OneBridgeLog {
    private OneBridgeLog() {
    }

    public static void d(String msg) {
        Log.d("OneSDKBridge", String.valueOf(msg));
    }
}
