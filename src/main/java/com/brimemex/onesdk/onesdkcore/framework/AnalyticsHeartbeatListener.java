/*
 * Reacts to each analytics heartbeat by posting to the manager's handler, which fires any queued
 * pending message right away instead of at its delay.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;

class AnalyticsHeartbeatListener implements InnerAnalyticsAPI.HeartbeatListener {
    AnalyticsHeartbeatListener(CoreManager manager) { this.manager = manager; }
    @Override
    public void onHeartbeat() {
        // The check runs on the handler's thread, in order with its other messages; when nothing
        // is pending, the heartbeat does nothing.
        CoreManager.getHandler(manager).post(new Runnable() {
            @Override
            public void run() {
                // A pending delayed message is replaced by one sent right away
                if (CoreManager.getHandler(manager).hasMessages(CoreManager.getPendingMessageWhat(manager))) {
                    // Removing first keeps the message from arriving twice, once now and once at
                    // its old delay.
                    CoreManager.getHandler(manager).removeMessages(CoreManager.getPendingMessageWhat(manager));
                    CoreManager.getHandler(manager).sendEmptyMessage(CoreManager.getPendingMessageWhat(manager));
                }
            }
        });
    }
    private final CoreManager manager;
}
