package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * Result of a channel's common function: a code (0 for success) and a message.
 */
public interface IOneSDKListener {
    void onOneSDKListenerCallBack(int code, String message);
}
