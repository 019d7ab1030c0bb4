package com.evdavan.sdk.lite.params;

/**
 * Parameters of a headless login; loginType tells which subclass this is.
 */
public class LoginParams {
    public enum LoginType {
        TOKEN, AUTH_CODE, PWD, THIRD, TORTATIX, CMCC_ONE_FAST
    }

    public final LoginType loginType;

    protected LoginParams(LoginType loginType) {
        this.loginType = loginType;
    }
}
