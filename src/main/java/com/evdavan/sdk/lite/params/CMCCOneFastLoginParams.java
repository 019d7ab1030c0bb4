/*
 * Carries only an access token for a login tagged CMCC_ONE_FAST.
 */
package com.evdavan.sdk.lite.params;

public class CMCCOneFastLoginParams extends LoginParams {
    public String accessToken;
    public CMCCOneFastLoginParams(String accessToken) {
        super(LoginType.CMCC_ONE_FAST);
        this.accessToken = accessToken;
    }
}
