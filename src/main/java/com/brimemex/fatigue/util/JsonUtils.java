/*
 * One shared Gson instance serves every call; fromJson returns null for empty text.
 */
package com.brimemex.fatigue.util;

import com.google.gson.Gson;

/**
 * JSON of the fatigue part's beans (Gson).
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
