/*
 * Two getters rename their fields: getCode returns resultCode and getDescription returns desc. A
 * search for a field named code or description therefore finds nothing. The other fields are read
 * out as stored, and none has a setter.
 */
package com.evdavan.sdk.bean;

/**
 * Answer of the one-click login SDK (pre-fetch and token requests).
 */
public class AuthResponse {
    private int resultCode;
    private String desc;
    private String authType;
    private String authTypeDes;
    private String token;
    private String phoneFlag;
    private String emailFlag;
    private String message;

    public int getCode() {
        return resultCode;
    }

    public String getDescription() {
        return desc;
    }

    public String getAuthType() {
        return authType;
    }

    public String getAuthTypeDes() {
        return authTypeDes;
    }

    public String getToken() {
        return token;
    }

    public String getPhoneFlag() {
        return phoneFlag;
    }

    public String getEmailFlag() {
        return emailFlag;
    }

    public String getMessage() {
        return message;
    }
}
