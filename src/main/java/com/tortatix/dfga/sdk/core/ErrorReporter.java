package com.tortatix.dfga.sdk.core;

import android.content.Context;

import com.tortatix.dfga.sdk.event.RequestManager;

import java.util.Map;

/**
 * Reports a fault of the SDK itself as an error event (code = message) under the device task.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Context context, String message, Map<String, String> extra) {
        RequestManager.getInstance().sendErrorEvent(context, DeviceInfo.getDeviceTaskId(context), message, message, extra);
    }
}
