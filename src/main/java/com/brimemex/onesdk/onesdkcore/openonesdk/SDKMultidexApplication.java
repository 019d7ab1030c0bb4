package com.brimemex.onesdk.onesdkcore.openonesdk;

import android.app.Application;
import android.content.Context;

/**
 * An application class that loads its secondary dex files before OneSDK loads its channel. OneSDKCoreManager waits
 * on this class until {@link #hasLoadMutiDex()}. An app that doesn't extend it uses no multidex, and nothing waits.
 */
public class SDKMultidexApplication extends Application {
    private static boolean useMutiDex;
    private static boolean loaded;

    public static boolean useMutiDex() {
        return useMutiDex;
    }

    public static boolean hasLoadMutiDex() {
        return loaded;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        synchronized (SDKMultidexApplication.class) {
            useMutiDex = true;
            // The platform's class loader holds every dex of the app, so the load is done here.
            loaded = true;
            SDKMultidexApplication.class.notifyAll();
        }
    }
}
