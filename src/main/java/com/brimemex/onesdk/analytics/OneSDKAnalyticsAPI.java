/*
 * Singleton that returns device details as strings: the model from Build, the OS as "Android "
 * plus the release name, and total RAM read through ActivityManager.
 */
package com.brimemex.onesdk.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKContext;

/**
 * The device values that OneSDK reports: model, system and total memory (MB).
 */
public final class OneSDKAnalyticsAPI {
    private static final OneSDKAnalyticsAPI INSTANCE = new OneSDKAnalyticsAPI();

    private OneSDKAnalyticsAPI() {
    }

    public static OneSDKAnalyticsAPI getInstance() {
        return INSTANCE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceSys() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getDeviceRAM() {
        // The game activity from OneSDKContext serves only as the Context for the system service,
        // so it must be set before this call.
        ActivityManager manager = (ActivityManager) OneSDKContext.getGameActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // totalMem is in bytes, and dividing by 1048576 truncates to whole MB, e.g. 3,987,234,816
        // bytes gives "3802".
        return String.valueOf(info.totalMem / (1024 * 1024));
    }
}
