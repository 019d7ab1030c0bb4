package com.brimemex.onesdk.onesdkcore.util;

import android.app.Activity;
import android.provider.Settings;

/**
 * The device's number for OneSDK: made from the Android id, the same for every app launch on the device.
 */
public final class DeviceInfoUtil {
    private DeviceInfoUtil() {
    }

    public static int getDeviceId(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? 0 : androidId.hashCode() & Integer.MAX_VALUE;
    }
}
