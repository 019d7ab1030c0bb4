/*
 * Mutable holder of the app id and key and of the channel's id, name, version and login and pay
 * scheme versions. Each field keeps whatever its setter last wrote, and nothing checks the values.
 */
package com.brimemex.onesdk.onesdkcore.bean;

/**
 * The app and its channel, as the running init has them.
 */
public class OneSDKAppInfo {
    /**
     * appId and channelId read 0 until set, and the String fields read null.
     */
    private int appId;
    private String appKey;
    private int channelId;
    private String channelName;
    private String channelVersion;
    private String loginSchemeVersion;
    private String paySchemeVersion;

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

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelVersion() {
        return channelVersion;
    }

    public void setChannelVersion(String channelVersion) {
        this.channelVersion = channelVersion;
    }

    public String getLoginSchemeVersion() {
        return loginSchemeVersion;
    }

    public void setLoginSchemeVersion(String loginSchemeVersion) {
        this.loginSchemeVersion = loginSchemeVersion;
    }

    public String getPaySchemeVersion() {
        return paySchemeVersion;
    }

    public void setPaySchemeVersion(String paySchemeVersion) {
        this.paySchemeVersion = paySchemeVersion;
    }
}
