package com.brimemex.onesdk.onesdkcore.framework;

/**
 * What a channel answers to {@link OneSDKChannelBase#onInitImpl}.
 */
public interface IChannelInit {
    void onChannelInitSucceed();

    void onChannelInitFail(String msg);
}
