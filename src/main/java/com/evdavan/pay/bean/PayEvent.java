package com.evdavan.pay.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * State of a polled QR code: status 0 waiting, 1 scanned, 2 done (logged in or paid); a login
 * code also carries the user's id, token, platform and app.
 */
public class PayEvent {
    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("userId")
    private long userId;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("platformId")
    private int platformId;

    @Expose
    @SerializedName("appId")
    private int appId;

    public int getStatus() {
        return status;
    }

    public long getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public int getPlatformId() {
        return platformId;
    }

    public int getAppId() {
        return appId;
    }
}
