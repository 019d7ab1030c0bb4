package com.wellevia.dfga.sdk.utils;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, a hidden class, through
 * reflection); "" when the property is unset or cannot be read.
 */
final class SystemProperties {
    private static final SystemProperties INSTANCE = new SystemProperties();

    private SystemProperties() {
    }

    static SystemProperties getInstance() {
        return INSTANCE;
    }

    String get(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            Logger.e(e.toString());
            return "";
        }
    }
}
