package com.tortatix.dfga.sdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.wellevia.dfga.sdk.utils.DeviceInfo;

/**
 * Phone facts for events, as the dfga device-info helpers (com.wellevia.dfga.sdk.utils.DeviceInfo)
 * read them.
 */
public class PhoneUtils {
    public static String getModel() {
        return DeviceInfo.getModel();
    }

    public static String getManufacturer() {
        return DeviceInfo.getManufacturer();
    }

    public static String getOsVersion() {
        return DeviceInfo.getOsVersion();
    }

    /** Width x height in pixels, e.g. "1080x2340". */
    public static String getScreenSize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /** The OAID if there is one, else primary, else secondary, else the device id. */
    public static String getUdid(Context context, String primary, String secondary) {
        return DeviceInfo.getDfgaUdid(context, primary, secondary);
    }

    public static String getDeviceId(Context context) {
        return DeviceInfo.getDeviceUuid(context);
    }

    /** The OAID ("NULL" when there is none). */
    public static String getClientId(Context context) {
        return DeviceInfo.getOaid(context);
    }
}
