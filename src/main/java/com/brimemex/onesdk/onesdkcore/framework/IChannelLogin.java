package com.brimemex.onesdk.onesdkcore.framework;

/**
 * What a channel answers to {@link OneSDKChannelBase#onLoginImpl}: its own login result, then (through
 * {@link OneSDKChannelBase#loginOneSDK}) the OneSDK server login result.
 */
public interface IChannelLogin extends IOneSDKChannelLogin {
    void onCommonChannelLoginSucceed();

    void onCommonChannelLoginFail(int errorCode, String msg);

    void onCommonChannelLoginCancelled();
}
