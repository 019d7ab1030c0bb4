/*
 * Immutable key and value pair. Both fields are final and set only by the constructor, and neither
 * is checked for null.
 */
package com.brimemex.onesdk.onesdkcore.param;

/**
 * One value of the channel config (asset Android_&lt;channel&gt;_v&lt;version&gt;_&lt;appId&gt;.config).
 */
public class Param {
    private final String key;
    private final String value;

    public Param(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
