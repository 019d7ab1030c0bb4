package com.evdavan.sdk.lite;

/**
 * Hears the platform's login state codes (see ResponseCode).
 */
public interface OnLiteLoginStateListener {
    void onLoginStateChanged(int code);
}
