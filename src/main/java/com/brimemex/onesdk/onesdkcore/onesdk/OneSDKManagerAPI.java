package com.brimemex.onesdk.onesdkcore.onesdk;

import android.app.Activity;

/**
 * The entry to OneSDK: the game's activity gives itself with {@link #initOneSDKAPI} first, then uses the API and
 * the advanced API.
 */
public enum OneSDKManagerAPI {
    INSTANCE;

    private final OneSDKAPI oneSDKAPI = new OneSDKAPI();
    private final OneSDKAPIAdvanced oneSDKAPIAdvanced = new OneSDKAPIAdvanced();

    public void initOneSDKAPI(Activity activity) {
        OneSDKContext.setGameActivity(activity);
    }

    public OneSDKAPI getOneSDKAPI() {
        return oneSDKAPI;
    }

    public OneSDKAPIAdvanced getOneSDKAPIAdvanced() {
        return oneSDKAPIAdvanced;
    }
}
