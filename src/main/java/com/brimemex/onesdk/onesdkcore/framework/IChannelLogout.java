package com.brimemex.onesdk.onesdkcore.framework;

/**
 * What a channel answers to {@link OneSDKChannelBase#onLogoutImpl}.
 */
public interface IChannelLogout {
    void onChannelLogoutFail(String msg);

    void onChannelLogoutSucceed();
}
