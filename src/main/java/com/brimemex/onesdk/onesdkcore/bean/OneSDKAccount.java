package com.brimemex.onesdk.onesdkcore.bean;

/**
 * The OneSDK account of the logged-in user, as the OneSDK server's login gave it.
 */
public class OneSDKAccount {
    private String userId;
    private String token;
    private String ip;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIP() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }
}
