/*
 * Package-private singleton that forwards user-center and phone-binding requests to the advanced
 * SDK API, logging each call first; the listener passed in is handed over unchanged to receive the
 * result.
 */
package com.brimemex.onesdk.bridge.onecore;

import com.brimemex.onesdk.bridge.utils.OneBridgeLog;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;

class EvdavanAPIBridge {
    /**
     * Holder idiom: the instance is created on the first getInstance() call, with thread safety
     * coming from class initialization.
     */
    private static final class Holder {
        private static final EvdavanAPIBridge INSTANCE = new EvdavanAPIBridge();
    }

    private EvdavanAPIBridge() {

    }

    public static EvdavanAPIBridge getInstance() {
        return Holder.INSTANCE;
    }

    public void openUserCenter() {
        OneBridgeLog.d("openUserCenter start: ");
        OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().openUserCenter();
    }

    /**
     * Unlike the flow methods in OneSDKAPIBridge, these calls run directly on the caller's thread
     * without posting to a handler.
     */
    public void getBoundPhone(IOneSDKListener listener) {
        OneBridgeLog.d("getBoundPhone start: ");
        OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().getBoundPhone(listener);
    }

    public void startBindPhone(IOneSDKListener listener) {
        OneBridgeLog.d("startBindPhone start: ");
        OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().startBindPhone(listener);
    }

    public void verifyBoundPhoneState(IOneSDKListener listener) {
        OneBridgeLog.d("verifyBoundPhoneState start: ");
        OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().verifyBoundPhoneState(listener);
    }

}
