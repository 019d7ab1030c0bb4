package com.brimemex.lingxiao.common;

import com.brimemex.lingxiao.sdkmanager.SdkModuleBase;

/**
 * A module of the game activity, one instance for the app. It carries no SDK of its own here, so it only takes
 * part in the activity's callbacks as every module does.
 */
public class AliYunSDK extends SdkModuleBase {

    private static AliYunSDK instance;

    public static synchronized AliYunSDK GetInstance() {
        if (instance == null) {
            instance = new AliYunSDK();
        }
        return instance;
    }

    private AliYunSDK() {
    }
}
