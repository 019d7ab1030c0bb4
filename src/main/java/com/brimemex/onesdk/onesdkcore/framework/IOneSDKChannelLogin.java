package com.brimemex.onesdk.onesdkcore.framework;

/**
 * Result of the OneSDK server login (LoginAction) that follows a channel login.
 */
public interface IOneSDKChannelLogin {
    void onOneSDKLoginSucceed();

    void onOneSDKLoginFail(int errorCode, String msg);
}
