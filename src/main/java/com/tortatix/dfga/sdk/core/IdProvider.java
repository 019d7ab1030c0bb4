package com.tortatix.dfga.sdk.core;

import android.content.Context;

/**
 * The device's advertising ids, as the dfga device-info helpers read them.
 */
public final class IdProvider {
    private static final IdProvider INSTANCE = new IdProvider();

    private IdProvider() {
    }

    public static IdProvider getInstance() {
        return INSTANCE;
    }

    public String getOaid(Context context) {
        return com.wellevia.dfga.sdk.utils.DeviceInfo.getOaid(context);
    }
}
