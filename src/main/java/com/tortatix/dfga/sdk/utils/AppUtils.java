/*
 * Static helpers that read package facts from PackageManager and the app id from the dfga
 * settings.
 */
package com.tortatix.dfga.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tortatix.dfga.sdk.core.DeviceInfo;

public class AppUtils {
    /** The app's versionCode as text, "NULL" when it can't be read. */
    public static String getVersionCode(Context context) {
        try {
            // Uses the int versionCode field of PackageInfo; the "NULL" returned on failure is a
            // text value, not a null reference.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "NULL";
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra data; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The setting app.id, else the package name. */
    public static String getAppId(Context context) {
        String appId = DeviceInfo.get(context, "app.id");
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the package name.
        return TextUtils.isEmpty(appId) ? context.getPackageName() : appId;
    }
}
