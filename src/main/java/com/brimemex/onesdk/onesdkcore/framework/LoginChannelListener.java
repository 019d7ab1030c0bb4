/*
 * Listener handed to the channel's login for one LoginTask; each outcome is moved onto the UI
 * thread by a matching runnable, which reaches the manager through task.manager. A channel-level
 * success only logs, since the shown code marks the user logged in only on onOneSDKLoginSucceed.
 * Channel failure, cancellation and OneSDK failure each end in the login callback.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.util.LogUtil;

class LoginChannelListener implements IChannelLogin {
    final LoginTask task;

    LoginChannelListener(LoginTask task) {
        this.task = task;
    }

    @Override
    public void onOneSDKLoginSucceed() {
        OneSDKCoreManager.gameActivity.runOnUiThread(new LoginOneSDKSucceedRunnable(this));
    }

    @Override
    public void onCommonChannelLoginSucceed() {
        LogUtil.d("OneSDKCore", "onCommonChannelLoginSucceed");
    }

    @Override
    public void onCommonChannelLoginFail(int errorCode, String msg) {
        OneSDKCoreManager.gameActivity.runOnUiThread(new LoginChannelFailRunnable(this, errorCode, msg));
    }

    @Override
    public void onOneSDKLoginFail(int errorCode, String msg) {
        OneSDKCoreManager.gameActivity.runOnUiThread(new LoginOneSDKFailRunnable(this, errorCode, msg));
    }

    @Override
    public void onCommonChannelLoginCancelled() {
        OneSDKCoreManager.gameActivity.runOnUiThread(new LoginChannelCancelRunnable(this));
    }
}
