/*
 * Serializes any object to JSON with one shared Gson instance, created once when the class loads.
 */
package com.brimemex.onesdk.onesdkcore.util;

import com.google.gson.Gson;

public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
