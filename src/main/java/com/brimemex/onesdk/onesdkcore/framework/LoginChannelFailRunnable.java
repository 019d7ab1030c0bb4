/*
 * Handles a channel-side login failure on the UI thread. It logs the code and message, shows a
 * toast naming the current channel, then sends the login callback one string holding both values.
 * For example, code 3 and msg "x" give "CommonChannelLoginFail：msg = x\terrorCode = 3".
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.locale.OneSDKLocalConfig;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;
import com.brimemex.onesdk.onesdkcore.util.ToastUtil;

class LoginChannelFailRunnable implements Runnable {
    final LoginChannelListener listener;
    final int errorCode;
    final String msg;

    LoginChannelFailRunnable(LoginChannelListener listener, int errorCode, String msg) {
        this.listener = listener;
        this.errorCode = errorCode;
        this.msg = msg;
    }

    @Override
    public void run() {
        LogUtil.d("OneSDKCore", "onCommonChannelLoginFail errorCode :" + errorCode + "\tmsg :" + msg);
        ToastUtil.makeToastChannelSDK(OneSDKCoreManager.gameActivity, listener.task.manager.getCurrentChannelName(),
                OneSDKLocalConfig.getInstance().CORE_LOGIN);
        listener.task.manager.loginCallback.onLoginFailed("CommonChannelLoginFail：msg = " + msg + "\terrorCode = " + errorCode);
    }
}
