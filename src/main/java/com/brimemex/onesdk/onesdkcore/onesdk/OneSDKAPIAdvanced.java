/*
 * Gives the game the loaded channel's named functions and lets it replace the login and logout
 * callbacks. The callback setters go through the shared OneSDKAPI from OneSDKManagerAPI, so that
 * instance and the manager both hold the new callbacks. The four named helpers each pass an empty
 * parameter map to onesdkCommonCallFunction, which checks for a channel before reaching the
 * manager.
 */
package com.brimemex.onesdk.onesdkcore.onesdk;

import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;

import java.util.HashMap;

/**
 * The channel's own functions, called by name ({@code commonCallFunction}): the user centre and phone binding are
 * the functions "openUserCenter", "getBoundPhone", "startBindPhone" and "verifyBoundPhoneState".
 */
public class OneSDKAPIAdvanced {

    OneSDKAPIAdvanced() {
    }

    private static OneSDKAPI api() {
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI();
    }

    public int onesdkGetChannelId() {
        return OneSDKAPI.core().getChannelId();
    }

    public void onesdkSetLoginCallback(IOneSDKAPICallback.ILoginCallback callback) {
        api().setLoginCallback(callback);
    }

    public void onesdkSetLogoutCallback(IOneSDKAPICallback.ILogoutCallback callback) {
        api().setLogoutCallback(callback);
    }

    public boolean onesdkCommonIsSupportFunction(String functionName) {
        // Returns false without a channel, so the manager is not asked then.
        return OneSDKAPI.hasChannel() && OneSDKAPI.core().isFunctionSupported(functionName);
    }

    public void onesdkCommonCallFunction(String functionName, OneSDKParam params) {
        // Delegates with a null listener, which later selects the manager call without a listener.
        onesdkCommonCallFunction(functionName, params, null);
    }

    public void onesdkCommonCallFunction(String functionName, OneSDKParam params, IOneSDKListener listener) {
        if (!OneSDKAPI.hasChannel()) {
            if (listener != null) {
                // Code -1 reports the missing channel; with no listener the call simply ends.
                listener.onOneSDKListenerCallBack(-1, OneSDKAPI.NO_CHANNEL);
            }
            return;
        }
        if (listener == null) {
            // The listener decides which manager overload runs, so a null listener never reaches
            // the manager.
            OneSDKAPI.core().callCommonFunction(functionName, params);
        } else {
            OneSDKAPI.core().callCommonFunction(functionName, params, listener);
        }
    }

    public void openUserCenter() {
        // Opening the user centre reports no result, so it takes the path without a listener.
        onesdkCommonCallFunction("openUserCenter", new OneSDKParam(new HashMap<String, Object>()));
    }

    public void getBoundPhone(IOneSDKListener listener) {
        onesdkCommonCallFunction("getBoundPhone", new OneSDKParam(new HashMap<String, Object>()), listener);
    }

    public void startBindPhone(IOneSDKListener listener) {
        onesdkCommonCallFunction("startBindPhone", new OneSDKParam(new HashMap<String, Object>()), listener);
    }

    public void verifyBoundPhoneState(IOneSDKListener listener) {
        onesdkCommonCallFunction("verifyBoundPhoneState", new OneSDKParam(new HashMap<String, Object>()), listener);
    }
}
