/*
 * Posted by logout(). It applies the 2 s throttle, the init check and the login check in that
 * order, stops at the first failure, then asks the channel to log out.
 */
package com.brimemex.onesdk.onesdkcore.framework;

class LogoutTask implements Runnable {
    final OneSDKCoreManager manager;

    LogoutTask(OneSDKCoreManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.checkInterval(OneSDKCoreManager.OperationType.LOGOUT)) {
            return;
        }
        if (!manager.checkInit()) {
            return;
        }
        if (!manager.checkLogin()) {
            return;
        }
        OneSDKCoreManager.channelBase.onLogoutImpl(new LogoutChannelListener(this));
    }
}
