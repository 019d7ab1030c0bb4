package com.wellevia.dfga.sdk.core;

/**
 * Settings of the dfga device-info helpers. In privacy mode (before the user has agreed to the
 * privacy terms) the helpers read no OAID and no IP address.
 */
public final class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    private volatile boolean privacyMode = false;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public boolean isPrivacyMode() {
        return privacyMode;
    }

    public void setPrivacyMode(boolean privacyMode) {
        this.privacyMode = privacyMode;
    }
}
