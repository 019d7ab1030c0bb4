/*
 * Plain holder for the three init values. The two int ids start at 0 and the key at null until
 * their setters run.
 */
package com.evdavan.sdk.bean;

/**
 * The app id, app key and channel given at init.
 */
public class AppInfo {
    private int appId;
    private String appKey;
    private int channelId;

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }
}
