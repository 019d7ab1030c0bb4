package com.brimemex.lingxiao.common;

import com.brimemex.lingxiao.sdkmanager.SdkModuleBase;

/**
 * A module of the game activity, one instance for the app. It carries no SDK of its own here, so it only takes
 * part in the activity's callbacks as every module does.
 */
public class XgPushSDK extends SdkModuleBase {

    private static XgPushSDK instance;

    public static synchronized XgPushSDK GetInstance() {
        if (instance == null) {
            instance = new XgPushSDK();
        }
        return instance;
    }

    private XgPushSDK() {
    }
}
