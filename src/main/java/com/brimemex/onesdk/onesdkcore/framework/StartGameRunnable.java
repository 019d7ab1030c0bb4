/*
 * Logs a start-game analytics event and a restart, but only when the facade reports a nonzero app
 * id; with id 0 nothing is logged.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;

class StartGameRunnable implements Runnable {
    StartGameRunnable(CoreManager manager) { this.manager = manager; }
    public void run() {
        if (OneSDKDevFacade.INSTANCE.getAppId() != 0) {
            InnerAnalyticsAPI.getInstance().logStartGame();
            InnerAnalyticsAPI.getInstance().onRestart();
        }
    }
    private final CoreManager manager;
}
