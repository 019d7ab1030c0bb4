package com.brimemex.onesdk.onesdkcore.framework;

/**
 * What a channel answers to {@link OneSDKChannelBase#onPayImpl}. OneSDKCoreManager makes it and sets the order id
 * before the channel's payment starts.
 */
public abstract class ChannelPay {

    abstract void setOrderId(String orderId);

    public abstract void onOneSDKPayOrderFailed(int errorCode, String msg);

    public abstract void onOneSDKPayOrderSucceed();

    public abstract void onCommonChannelPayCancelled();

    public abstract void onCommonChannelPaySucceed();

    public abstract void onCommonChannelPayFail(int errorCode, String msg);

    public abstract void onCommonChannelPayUnknow(String msg);
}
