package com.evdavan.sdk.bean;

/**
 * What the slider captcha page is started with.
 */
public class CaptchaInitData {
    private String captchaId;
    private String captchaType;

    public CaptchaInitData(String captchaId, String captchaType) {
        this.captchaId = captchaId;
        this.captchaType = captchaType;
    }
}
