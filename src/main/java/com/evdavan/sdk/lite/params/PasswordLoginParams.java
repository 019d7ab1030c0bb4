/*
 * User name and password for a login tagged PWD; the fields stay public and mutable.
 */
package com.evdavan.sdk.lite.params;

public class PasswordLoginParams extends LoginParams {
    public String userName;
    public String password;
    public PasswordLoginParams(String userName, String password) {
        super(LoginType.PWD);
        this.userName = userName;
        this.password = password;
    }
}
