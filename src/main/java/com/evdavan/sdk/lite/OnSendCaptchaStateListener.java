/*
 * Hears whether sending a code worked; a failure carries a code and a message.
 */
package com.evdavan.sdk.lite;

public interface OnSendCaptchaStateListener {
    void onSuccess();

    void onFail(int code, String message);
}
