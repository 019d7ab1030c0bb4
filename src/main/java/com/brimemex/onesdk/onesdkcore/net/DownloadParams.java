package com.brimemex.onesdk.onesdkcore.net;

import android.text.TextUtils;

/**
 * Where the OneSDK server is: the release or test host by net mode. The system property {@code onesdk.host}
 * (e.g. {@code http://127.0.0.1:PORT}) points them elsewhere.
 */
public final class DownloadParams {
    public static final int NET_MODE_RELEASE = 0;
    public static final int NET_MODE_TEST = 1;
    private static final String RELEASE_HOST = "https://onesdk.sdk-vendor.example";
    private static final String TEST_HOST = "https://onesdk-test.sdk-vendor.example";
    private static int netMode = NET_MODE_RELEASE;

    private DownloadParams() {
    }

    public static void setNetMode(int mode) {
        netMode = mode;
    }

    public static String getHost() {
        String host = System.getProperty("onesdk.host");
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return netMode == NET_MODE_TEST ? TEST_HOST : RELEASE_HOST;
    }
}
