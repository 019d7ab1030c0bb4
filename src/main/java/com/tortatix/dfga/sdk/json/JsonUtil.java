package com.tortatix.dfga.sdk.json;

import org.json.JSONObject;

import java.util.Map;

/**
 * Maps to JSON text; nested maps become nested objects. A null map gives "{}".
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    public static String toJson(Map<String, Object> map) {
        return map == null ? "{}" : new JSONObject(map).toString();
    }

    public static String mapToJson(Map<String, String> map) {
        return map == null ? "{}" : new JSONObject(map).toString();
    }
}
