package com.brimemex.onefunction.open.config;

/**
 * The extension part of OneFunctionSDK (the user terms); it takes no settings.
 */
public class FunExtensionConfig {

    private FunExtensionConfig() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public FunExtensionConfig build() {
            return new FunExtensionConfig();
        }
    }
}
