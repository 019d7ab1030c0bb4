package com.brimemex.onesdk.onesdkcore.net;

/**
 * Time-out of the OneSDK server calls, in milliseconds; the channel sets it at init.
 */
public final class NetworkConfig {
    public static final int DEFAULT_TIMEOUT = 10000;
    private static int timeout = DEFAULT_TIMEOUT;

    private NetworkConfig() {
    }

    public static void setTimeout(int millis) {
        timeout = millis > 0 ? millis : DEFAULT_TIMEOUT;
    }

    public static int getTimeout() {
        return timeout;
    }
}
