/*
 * Each toast is posted through runOnUiThread, so callers may call from any thread. The short form
 * and the OneSDK and channel forms all end in the three-argument method.
 */
package com.brimemex.onesdk.onesdkcore.util;

import android.app.Activity;
import android.widget.Toast;

/**
 * Toasts on the UI thread; the OneSDK and channel forms name who says it.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void makeToast(Activity activity, String msg) {
        makeToast(activity, msg, false);
    }

    public static void makeToast(final Activity activity, final String msg, final boolean isLong) {
        // A null activity drops the toast silently instead of throwing.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isLong picks LENGTH_LONG, else LENGTH_SHORT. The two-argument form always passes
                // false.
                Toast.makeText(activity, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void makeToastOneSDK(Activity activity, String msg) {
        makeToast(activity, "OneSDK: " + msg);
    }

    public static void makeToastChannelSDK(Activity activity, String channelName, String msg) {
        makeToast(activity, channelName + ": " + msg);
    }
}
