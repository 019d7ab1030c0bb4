package com.tortatix.dfga.sdk.control;

import android.content.Context;

import com.tortatix.dfga.sdk.core.DeviceInfo;

/**
 * Switches that stop the sending of events (type "1") or logs (type "2"): the settings
 * event.disabled and log.disabled.
 */
public final class NetworkGate {
    private static final NetworkGate INSTANCE = new NetworkGate();

    private NetworkGate() {
    }

    public static NetworkGate getInstance() {
        return INSTANCE;
    }

    public boolean isEventDisabled(Context context) {
        return Boolean.parseBoolean(DeviceInfo.get(context, "event.disabled"));
    }

    public boolean isLogDisabled(Context context) {
        return Boolean.parseBoolean(DeviceInfo.get(context, "log.disabled"));
    }
}
