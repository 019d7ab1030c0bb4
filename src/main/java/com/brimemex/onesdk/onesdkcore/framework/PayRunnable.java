/*
 * Starts a payment: it stores the pay callback on the manager, then, if the call is accepted, init
 * is done and a user is logged in, asks the manager to request the channel pay for the order.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;

class PayRunnable implements Runnable {
    PayRunnable(CoreManager manager, final IOneSDKAPICallback.IPayCallback payCallback, OneSDKOrderParams orderParams) { this.manager = manager; this.payCallback = payCallback; this.orderParams = orderParams; }
    @Override
    public void run() {
        // The callback is stored before the checks, so it replaces any earlier one even when the
        // call is then rejected.
        CoreManager.setPayCallback(manager, payCallback);

        if (!CoreManager.checkApiCall(manager, CoreManager.ApiType.PAY)) {
            return;
        }
        if (!CoreManager.isInitialized(manager)) {
            return;
        }
        if (!CoreManager.isLoggedIn(manager)) {
            return;
        }

        CoreManager.requestChannelPay(manager, orderParams);
    }
    private final CoreManager manager;
    private final IOneSDKAPICallback.IPayCallback payCallback;
    private final OneSDKOrderParams orderParams;
}
