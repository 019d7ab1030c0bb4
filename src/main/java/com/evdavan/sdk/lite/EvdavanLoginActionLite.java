package com.evdavan.sdk.lite;

import com.evdavan.sdk.lite.params.LoginParams;

/**
 * One headless login request: its parameters, whether a loading dialog shows, and the listener
 * that hears the login state.
 */
public class EvdavanLoginActionLite {
    private final LoginParams loginParams;
    private final boolean showLoading;
    private final OnLiteLoginStateListener onLiteLoginStateListener;

    public EvdavanLoginActionLite(LoginParams loginParams, boolean showLoading,
                                  OnLiteLoginStateListener onLiteLoginStateListener) {
        this.loginParams = loginParams;
        this.showLoading = showLoading;
        this.onLiteLoginStateListener = onLiteLoginStateListener;
    }

    public LoginParams getLoginParams() {
        return loginParams;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public OnLiteLoginStateListener getOnLiteLoginStateListener() {
        return onLiteLoginStateListener;
    }
}
