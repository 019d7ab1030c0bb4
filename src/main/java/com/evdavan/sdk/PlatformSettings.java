package com.evdavan.sdk;

/**
 * Platform behaviour the game may choose: whether the float window stays shown after a logout.
 */
public class PlatformSettings {
    private static final PlatformSettings instance = new PlatformSettings();

    private boolean floatWindowKept;

    public static PlatformSettings getInstance() {
        return instance;
    }

    public void setFloatWindowKept(boolean floatWindowKept) {
        this.floatWindowKept = floatWindowKept;
    }

    public boolean isFloatWindowKept() {
        return floatWindowKept;
    }
}
