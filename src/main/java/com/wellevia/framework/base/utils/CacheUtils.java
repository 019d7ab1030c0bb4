/*
 * Keeps each id as a string under its own key in one private SharedPreferences file. Every getter
 * is a plain read and every setter a write of one key. Nothing is checked or derived here, and a
 * null value removes the key, which then reads as "" again.
 */
package com.wellevia.framework.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The framework's stored ids: NDID and the saved device id, the MIIT ids (OAID, VAID, AAID) with
 * the MIIT error code, the advertising id and the SDK type. Missing values read as "".
 */
public final class CacheUtils {
    private static final String PREFS = "wellevia_framework_base";
    private static final String NDID = "ndid";
    private static final String DEVICE_ID = "device_id";
    private static final String MIIT_OAID = "miit_oaid";
    private static final String MIIT_VAID = "miit_vaid";
    private static final String MIIT_AAID = "miit_aaid";
    private static final String CORE_MIIT_ERROR_CODE = "core_miit_error_code";
    private static final String ADID = "adid";
    private static final String SDK_TYPE = "sdk_type";

    private CacheUtils() {
    }

    /**
     * Going through the application context means any Context passed in, an activity for example,
     * reaches the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The default "" means callers never get null for an unset key.
     */
    private static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        // apply makes the value visible to the next get at once but writes to disk in the
        // background, so a process kill right after may lose it.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getNdid(Context context) {
        return get(context, NDID);
    }

    public static void setNdid(Context context, String ndid) {
        put(context, NDID, ndid);
    }

    /**
     * Holds the older device id that DeviceUtilsExtra.getOldDeviceUUID reads.
     */
    public static String readDeviceId(Context context) {
        return get(context, DEVICE_ID);
    }

    public static void saveDeviceId(Context context, String deviceId) {
        put(context, DEVICE_ID, deviceId);
    }

    public static String getMiitOAID(Context context) {
        return get(context, MIIT_OAID);
    }

    public static void setMiitOAID(Context context, String oaid) {
        put(context, MIIT_OAID, oaid);
    }

    public static String getMiitVAID(Context context) {
        return get(context, MIIT_VAID);
    }

    public static void setMiitVAID(Context context, String vaid) {
        put(context, MIIT_VAID, vaid);
    }

    public static String getMiitAAID(Context context) {
        return get(context, MIIT_AAID);
    }

    public static void setMiitAAID(Context context, String aaid) {
        put(context, MIIT_AAID, aaid);
    }

    public static String getCoreMiitErrorCode(Context context) {
        return get(context, CORE_MIIT_ERROR_CODE);
    }

    public static void setCoreMiitErrorCode(Context context, String code) {
        put(context, CORE_MIIT_ERROR_CODE, code);
    }

    public static String getAdid(Context context) {
        return get(context, ADID);
    }

    /**
     * AdidWrapper stores only an advertising id it actually found here; its device-id fallback is
     * not stored.
     */
    public static void setAdid(Context context, String adid) {
        put(context, ADID, adid);
    }

    public static String getSdkType(Context context) {
        return get(context, SDK_TYPE);
    }

    public static void setSdkType(Context context, String sdkType) {
        put(context, SDK_TYPE, sdkType);
    }
}
