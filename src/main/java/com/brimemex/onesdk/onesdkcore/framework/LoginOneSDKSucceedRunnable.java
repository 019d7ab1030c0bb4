/*
 * Completes a login on the UI thread. It logs analytics and clears the cached role, then sets
 * loggedIn before onLoginSucceed so the callback already sees isLoggedIn as true. It passes the
 * account's user id and token, then shows the float view.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

class LoginOneSDKSucceedRunnable implements Runnable {
    final LoginChannelListener listener;

    LoginOneSDKSucceedRunnable(LoginChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        LogUtil.d("OneSDKCore", "onOneSDKLoginSucceed");
        InnerAnalyticsAPI.getInstance().logLoginSuccessSDK();
        OneSDKCoreManager.roleInfo = null;
        listener.task.manager.loggedIn = true;
        listener.task.manager.loginCallback.onLoginSucceed(listener.task.manager.getAccount().getUserId(),
                listener.task.manager.getAccount().getToken());
        listener.task.manager.showFloatView();
    }
}
