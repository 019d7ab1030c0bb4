/*
 * Checks for a context and a connected network on the caller's thread, then runs the post on
 * OneSDKRequest's shared executor and logs the answer or the exception there. The caller never
 * learns the outcome, and a failed post is caught and logged rather than thrown.
 */
package com.brimemex.fatigue.ace;

import android.content.Context;

import com.brimemex.fatigue.common.AppContextHelper;
import com.brimemex.fatigue.util.FatigueLogger;
import com.brimemex.fatigue.util.NetworkUtils;
import com.brimemex.onesdk.onesdkcore.net.OneSDKRequest;

import java.util.HashMap;

/**
 * Sends ACE detection results to the OneSDK server (path /ace/report), off the calling thread. A report
 * made with no network is dropped.
 */
public enum AceReporter {
    INSTANCE;

    public void report(Context context, final HashMap<String, String> params) {
        // Falls back to the stored application context when the caller passes null; if both are
        // null, the report is dropped the same way as with no network.
        Context ctx = context != null ? context : AppContextHelper.getContext();
        if (ctx == null || NetworkUtils.getInstance(ctx).getNetworkType() == -1) {
            FatigueLogger.error("AceReporter", "report dropped: no network");
            return;
        }
        OneSDKRequest.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FatigueLogger.debug("AceReporter", "report answered " + OneSDKRequest.post("/ace/report", params));
                } catch (Exception e) {
                    FatigueLogger.error("AceReporter", "report failed: " + e);
                }
            }
        });
    }
}
