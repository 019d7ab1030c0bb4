/*
 * A read-only holder of the uid, token, account and password from a passport login; there are no
 * setters.
 */
package com.evdavan.sdk.bean;

/**
 * Answer of the passport login.
 */
public class PassportLoginInfo {
    private long uid;
    private String token;
    private String account;
    private String password;

    public long getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }
}
