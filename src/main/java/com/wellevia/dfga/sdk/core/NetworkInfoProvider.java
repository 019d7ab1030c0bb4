/*
 * Reads the current WifiInfo through WifiManager on each call and returns its MAC address or
 * BSSID, turning a missing service, missing connection info or missing value into an empty string.
 */
package com.wellevia.dfga.sdk.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi facts of the current connection; "" when there is no Wi-Fi or no permission.
 */
public final class NetworkInfoProvider {
    private NetworkInfoProvider() {
    }

    private static WifiInfo getWifiInfo(Context context) {
        try {
            // The Wi-Fi service is looked up from the application context; a SecurityException
            // from this lookup becomes null, which both getters turn into "".
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi == null ? null : wifi.getConnectionInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getMacAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static String getBssid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }
}
