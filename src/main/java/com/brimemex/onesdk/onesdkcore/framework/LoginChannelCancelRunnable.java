/*
 * Runs on the UI thread after the channel reports a cancelled login; it logs the event and passes
 * the cancellation to the manager's login callback.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.util.LogUtil;

class LoginChannelCancelRunnable implements Runnable {
    final LoginChannelListener listener;

    LoginChannelCancelRunnable(LoginChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        LogUtil.d("OneSDKCore", "onCommonChannelLoginCancelled");
        listener.task.manager.loginCallback.onLoginCancelled();
    }
}
