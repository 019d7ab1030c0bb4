package com.wellevia.framework.base.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.wellevia.framework.base.utils.CacheUtils;

/**
 * The raw ids a device id is made from, and the stored ids read by the analytics.
 */
public final class DeviceUtilsExtra {

    private DeviceUtilsExtra() {
    }

    /**
     * The IMEI where the system still gives it to apps (before Android 10, with READ_PHONE_STATE),
     * else "".
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    public static String getMiitVAID(Context context) {
        return CacheUtils.getMiitVAID(context);
    }

    /**
     * The device id saved before the NDID took its place.
     */
    public static String getOldDeviceUUID(Context context) {
        return CacheUtils.readDeviceId(context);
    }
}
