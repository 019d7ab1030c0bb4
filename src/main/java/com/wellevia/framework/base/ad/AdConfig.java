package com.wellevia.framework.base.ad;

public final class AdConfig {
    /**
     * Stored as the MIIT error code when the SDK reports the device supported; the same text is
     * the "no value" mark, so a cached OAID equal to it is no OAID.
     */
    public static final String miitSuccessCode = "NULL";

    /**
     * CPU ABIs the MIIT SDK ships native code for; other devices skip it.
     */
    public static final String[] requiredCpuAbis = {"armeabi-v7a", "arm64-v8a", "x86", "x86_64"};

    private AdConfig() {
    }
}
