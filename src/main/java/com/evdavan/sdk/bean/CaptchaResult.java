package com.evdavan.sdk.bean;

/**
 * What the slider captcha page hands back when it is solved.
 */
public class CaptchaResult {
    private String ticket;
    private String randStr;

    public String getTicket() {
        return ticket;
    }

    public String getRandStr() {
        return randStr;
    }
}
