package com.brimemex.onesdk.onesdkcore.framework;

/**
 * Result of the OneSDK order (PayAction): the order id and the server's extra value for the channel, or an error.
 */
public interface IOneSDKChannelPay {
    void onOneSDKPayOrderFailed(int errorCode, String msg);

    void onOneSDKPayOrderSucceed(String extraOne, String orderId);
}
