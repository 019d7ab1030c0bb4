/*
 * Routes the channel's logout result to the manager: a failure goes to onChannelLogoutFail, a
 * success to clearSession, which checks init and login again.
 */
package com.brimemex.onesdk.onesdkcore.framework;

class LogoutChannelListener implements IChannelLogout {
    final LogoutTask task;

    LogoutChannelListener(LogoutTask task) {
        this.task = task;
    }

    @Override
    public void onChannelLogoutFail(String msg) {
        task.manager.onChannelLogoutFail(msg);
    }

    @Override
    public void onChannelLogoutSucceed() {
        task.manager.clearSession();
    }
}
