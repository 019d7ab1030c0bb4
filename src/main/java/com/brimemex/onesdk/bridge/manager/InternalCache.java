package com.brimemex.onesdk.bridge.manager;

import android.os.Handler;
import android.os.Looper;

/**
 * The bridge's state: the game object that receives messages, and the UI-thread handler the bridge's calls run
 * on.
 */
public final class InternalCache {
    private static final InternalCache INSTANCE = new InternalCache();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String objectName;

    private InternalCache() {
    }

    public static InternalCache getInstance() {
        return INSTANCE;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public Handler getHandler() {
        return handler;
    }
}
