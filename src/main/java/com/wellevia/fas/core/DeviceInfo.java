/*
 * Builds the JSON string of device details that DetectManager passes to FaceUi.init. It records
 * language, model, short time-zone name, OS release, package name, a device UUID from DeviceUtils,
 * a fixed osType and a fixed sdkVersion.
 */
package com.wellevia.fas.core;

import android.content.Context;

import com.wellevia.framework.base.device.DeviceUtils;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public static String buildDeviceInfo(Context context) {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("deviceLanguage", Locale.getDefault().getLanguage());
            deviceInfo.put("deviceModel", android.os.Build.MODEL);
            deviceInfo.put("deviceTimeZone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            deviceInfo.put("osType", "2");
            deviceInfo.put("deviceId", DeviceUtils.getDeviceUUID(context));
            deviceInfo.put("packageName", context.getPackageName());
            deviceInfo.put("deviceSys", android.os.Build.VERSION.RELEASE);
            deviceInfo.put("sdkVersion", "1.2.1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfo.toString();
    }
}
