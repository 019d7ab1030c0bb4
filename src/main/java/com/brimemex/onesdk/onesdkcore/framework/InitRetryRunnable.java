/*
 * Runs the manager's init result check again whenever it is executed.
 */
package com.brimemex.onesdk.onesdkcore.framework;

class InitRetryRunnable implements Runnable {
    InitRetryRunnable(CoreManager manager) { this.manager = manager; }
    @Override
    public void run() {
        CoreManager.checkInitResult(manager);
    }
    private final CoreManager manager;
}
