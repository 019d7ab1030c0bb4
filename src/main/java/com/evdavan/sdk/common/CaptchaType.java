package com.evdavan.sdk.common;

/**
 * How a verification code is delivered.
 */
public enum CaptchaType {
    SMS, VOICE
}
