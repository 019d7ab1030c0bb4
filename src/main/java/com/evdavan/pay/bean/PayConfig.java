/*
 * Holds the app id, key, channel id and debug flag as the caller sets them. The ints default to 0,
 * the key to null and debug to false until set.
 */
package com.evdavan.pay.bean;

/**
 * The app's identity sent with every pay request.
 */
public class PayConfig {
    private int appId;
    private String appKey;
    private int channelId;
    private boolean debug;

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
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

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
