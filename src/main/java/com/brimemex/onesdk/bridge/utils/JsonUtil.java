/*
 * Parses the game's JSON into the requested class through one shared Gson instance, logging the
 * error and returning null when parsing fails, so callers must null-check.
 */
package com.brimemex.onesdk.bridge.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads the game's JSON; none or malformed JSON gives null.
 */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            OneBridgeLog.d("fromJson: " + e.getMessage());
            return null;
        }
    }
}
