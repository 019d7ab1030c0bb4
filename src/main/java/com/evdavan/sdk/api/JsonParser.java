package com.evdavan.sdk.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Gson conversion shared by the API classes and the JS bridges.
 */
public class JsonParser {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        return GSON.fromJson(json, typeToken.getType());
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
