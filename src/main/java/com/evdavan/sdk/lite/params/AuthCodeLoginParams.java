/*
 * Country id, account name and code for a login tagged AUTH_CODE; callers reading loginType can
 * cast to this class.
 */
package com.evdavan.sdk.lite.params;

public class AuthCodeLoginParams extends LoginParams {
    public String countryId;
    public String accountName;
    public String authCode;
    public AuthCodeLoginParams(String countryId, String accountName, String authCode) {
        super(LoginType.AUTH_CODE);
        this.countryId = countryId;
        this.accountName = accountName;
        this.authCode = authCode;
    }
}
