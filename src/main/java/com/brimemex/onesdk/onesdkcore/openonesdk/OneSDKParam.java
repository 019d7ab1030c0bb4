/*
 * Wraps a map given by the caller and keeps that same reference. get tolerates a null map by
 * returning null for every key.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

import java.util.Map;

/**
 * Parameters of a channel's common function, by name.
 */
public class OneSDKParam {
    private final Map<String, Object> params;

    public OneSDKParam(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object get(String key) {
        return params == null ? null : params.get(key);
    }
}
