package com.evdavan.sdk.bean;

/**
 * Answer of facial/init: the token the face check runs with.
 */
public class FaceVerifyInfo {
    private String token;

    public String getToken() {
        return token;
    }
}
