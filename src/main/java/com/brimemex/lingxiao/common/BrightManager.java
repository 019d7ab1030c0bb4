package com.brimemex.lingxiao.common;

import com.brimemex.lingxiao.sdkmanager.SdkModuleBase;

/**
 * A module of the game activity, one instance for the app. It carries no SDK of its own here, so it only takes
 * part in the activity's callbacks as every module does.
 */
public class BrightManager extends SdkModuleBase {

    private static BrightManager instance;

    public static synchronized BrightManager GetInstance() {
        if (instance == null) {
            instance = new BrightManager();
        }
        return instance;
    }

    private BrightManager() {
    }
}
