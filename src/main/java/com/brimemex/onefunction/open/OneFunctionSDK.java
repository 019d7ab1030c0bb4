package com.brimemex.onefunction.open;

import android.app.Activity;

import com.brimemex.fatigue.ace.AceManager;
import com.brimemex.onefunction.open.config.FunctionConfig;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;

/**
 * OneFunctionSDK: the user terms (extensionAPI, usable before initConfig) and the fatigue part, which initConfig
 * starts when its config is given (Tencent ACE through AceManager, under the OneSDK channel) and which follows the
 * game activity's onStart/onStop.
 */
public class OneFunctionSDK {

    private static final FunExtensionAPI extensionAPI = new FunExtensionAPI();
    private static FunctionConfig functionConfig;

    public static FunExtensionAPI extensionAPI() {
        return extensionAPI;
    }

    public static void initConfig(Activity activity, FunctionConfig config) {
        functionConfig = config;
        if (config.getFatigueConfig() != null) {
            int channelId = OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().onesdkGetChannelId();
            AceManager.getInstance().init(activity, channelId, config.getAppKey(), config.getAppId());
        }
    }

    public static void onStart() {
        if (functionConfig != null && functionConfig.getFatigueConfig() != null) {
            AceManager.getInstance().onAppResume();
        }
    }

    public static void onStop() {
        if (functionConfig != null && functionConfig.getFatigueConfig() != null) {
            AceManager.getInstance().onAppPause();
        }
    }
}
