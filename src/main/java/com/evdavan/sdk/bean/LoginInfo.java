package com.evdavan.sdk.bean;

/**
 * Terms and privacy texts to show before the login.
 */
public class LoginInfo {
    private String termsInfo;
    private String privacyInfo;

    public String getTermsInfo() {
        return termsInfo;
    }

    public String getPrivacyInfo() {
        return privacyInfo;
    }
}
