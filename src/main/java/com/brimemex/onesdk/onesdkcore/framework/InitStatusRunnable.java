/*
 * Reports the combined init outcome to the stored init callback: success only when channel, config
 * and server states are all SUCCESS, failure with the stored message when channel or config has
 * FAILED.
 */
package com.brimemex.onesdk.onesdkcore.framework;

class InitStatusRunnable implements Runnable {
    InitStatusRunnable(CoreManager manager) { this.manager = manager; }
    @Override
    public void run() {
        if (CoreManager.getChannelInitState(manager) == CoreManager.InitState.SUCCESS && CoreManager.getConfigInitState(manager) == CoreManager.InitState.SUCCESS && CoreManager.getServerInitState(manager) == CoreManager.InitState.SUCCESS) {
            CoreManager.getInitCallback(manager).onInitSucceed();
        } else if (CoreManager.getChannelInitState(manager) == CoreManager.InitState.FAILED || CoreManager.getConfigInitState(manager) == CoreManager.InitState.FAILED) {
            CoreManager.getInitCallback(manager).onInitFailed(CoreManager.getInitFailMessage(manager));
        }
    }
    private final CoreManager manager;
}
