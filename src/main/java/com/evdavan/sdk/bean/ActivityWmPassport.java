package com.evdavan.sdk.bean;

/**
 * The passport account bound to the user.
 */
public class ActivityWmPassport {
    private String wmAccount;
    private String wmUid;

    public String getWmAccount() {
        return wmAccount;
    }

    public String getWmUid() {
        return wmUid;
    }
}
