/*
 * Starts a logout only when the manager accepts the call, init has finished and a user is logged
 * in; the channel then logs out and reports through a listener built on this runnable.
 */
package com.brimemex.onesdk.onesdkcore.framework;

class LogoutRunnable implements Runnable {
    LogoutRunnable(CoreManager manager) { this.manager = manager; }
    @Override
    public void run() {
        if (!CoreManager.checkApiCall(manager, CoreManager.ApiType.LOGOUT)) {
            return;
        }
        if (!CoreManager.isInitialized(manager)) {
            return;
        }
        if (!CoreManager.isLoggedIn(manager)) {
            return;
        }

        CoreManager.getChannel().onLogoutImpl(new LogoutChannelListener(this));
    }
    private final CoreManager manager;
}
