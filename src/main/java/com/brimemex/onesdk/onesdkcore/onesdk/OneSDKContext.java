package com.brimemex.onesdk.onesdkcore.onesdk;

import android.app.Activity;

/**
 * The game's activity that OneSDK runs in; OneSDKManagerAPI.initOneSDKAPI sets it before OneSDK is used.
 */
public final class OneSDKContext {
    private static Activity gameActivity;

    private OneSDKContext() {
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    static void setGameActivity(Activity activity) {
        gameActivity = activity;
    }
}
