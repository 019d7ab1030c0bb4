/*
 * Same two fields as PasswordLoginParams, but tagged TORTATIX so the login path can tell the two
 * apart.
 */
package com.evdavan.sdk.lite.params;

public class TortatixLoginParams extends LoginParams {
    public String userName;
    public String password;
    public TortatixLoginParams(String userName, String password) {
        super(LoginType.TORTATIX);
        this.userName = userName;
        this.password = password;
    }
}
