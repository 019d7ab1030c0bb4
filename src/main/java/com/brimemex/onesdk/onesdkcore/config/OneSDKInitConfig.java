package com.brimemex.onesdk.onesdkcore.config;

/**
 * Nothing here assigns these fields, so each getter returns the initial value shown below.
 */
public class OneSDKInitConfig {
    /**
     * 是否是Debug模式
     */
    private boolean IS_DEBUG = false;
    /**
     * 目前OneSDK生成的AppId
     */
    private int ONE_APP_ID = 0;
    /**
     * 目前OneSDK的AppKey
     */
    private String ONE_APP_KEY = "YOUR_ONE_APP_KEY";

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
