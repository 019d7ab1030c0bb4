package com.brimemex.onesdk.onesdkcore.config;

/**
 * The integrator's values; the system properties onesdk.appId and onesdk.appKey give them, else the placeholders.
 */
public class OneSDKInitConfig {
    /**
     * 是否是Debug模式
     */
    private boolean IS_DEBUG = false;
    /**
     * 目前OneSDK生成的AppId
     */
    private int ONE_APP_ID = Integer.getInteger("onesdk.appId", 0);
    /**
     * 目前OneSDK的AppKey
     */
    private String ONE_APP_KEY = System.getProperty("onesdk.appKey", "YOUR_ONE_APP_KEY");

    public boolean isDebug() {
        return IS_DEBUG;
    }

    public int getOneAppID() {
        return ONE_APP_ID;
    }

    public String getOneAppKey() {
        return ONE_APP_KEY;
    }
}
