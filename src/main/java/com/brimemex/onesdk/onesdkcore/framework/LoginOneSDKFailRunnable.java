/*
 * Handles an OneSDK-side login failure on the UI thread. It logs the failure and reports message
 * and code to the login callback in one string, without the channel toast that the channel-failure
 * path shows.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.util.LogUtil;

class LoginOneSDKFailRunnable implements Runnable {
    final LoginChannelListener listener;
    final int errorCode;
    final String msg;

    LoginOneSDKFailRunnable(LoginChannelListener listener, int errorCode, String msg) {
        this.listener = listener;
        this.errorCode = errorCode;
        this.msg = msg;
    }

    @Override
    public void run() {
        LogUtil.d("OneSDKCore", "onOneSDKLoginFail errorCode :" + errorCode + "\tmsg :" + msg);
        listener.task.manager.loginCallback.onLoginFailed("OneSDKChannelLoginFail：msg = " + msg + "\terrorCode = " + errorCode);
    }
}
