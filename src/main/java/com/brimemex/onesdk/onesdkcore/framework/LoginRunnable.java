/*
 * Starts a login once the manager accepts the call and init is done: it logs a login-begin
 * analytics event, then asks the channel to log in with a listener built on this runnable.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;

class LoginRunnable implements Runnable {
    LoginRunnable(CoreManager manager) { this.manager = manager; }
    @Override
    public void run() {
        if (!CoreManager.checkApiCall(manager, CoreManager.ApiType.LOGIN)) {
            return;
        }
        if (!CoreManager.isInitialized(manager)) {
            return;
        }

        InnerAnalyticsAPI.getInstance().logLoginBeginSDK();
        CoreManager.getChannel().onLoginImpl(new LoginChannelListener(this));
    }
    private final CoreManager manager;
}
