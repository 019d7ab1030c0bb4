/*
 * Posted by login(). A call within 2 s of the last accepted login is rejected, and so is one made
 * before init, with the check logging or toasting. Otherwise the task logs the start and hands the
 * channel a fresh LoginChannelListener.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;

class LoginTask implements Runnable {
    final OneSDKCoreManager manager;

    LoginTask(OneSDKCoreManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.checkInterval(OneSDKCoreManager.OperationType.LOGIN)) {
            return;
        }
        if (!manager.checkInit()) {
            return;
        }
        InnerAnalyticsAPI.getInstance().logLoginBeginSDK();
        OneSDKCoreManager.channelBase.onLoginImpl(new LoginChannelListener(this));
    }
}
