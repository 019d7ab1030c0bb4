/*
 * One process-wide map of values by key. Each method synchronizes on the single instance, so puts,
 * gets and clear from different threads don't interleave.
 */
package com.evdavan.pay;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-session pay data (pay types, the last orders); cleared on logout.
 */
public class PayCache {
    private static final PayCache INSTANCE = new PayCache();

    private final Map<String, Object> values = new HashMap<>();

    public static PayCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        // Returns null for an absent key, the same as for a key stored with null.
        return values.get(key);
    }

    public synchronized void clear() {
        values.clear();
    }
}
