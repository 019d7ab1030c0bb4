/*
 * Immutable OneFunctionSDK settings, built through newBuilder and handed to
 * OneFunctionSDK.initConfig, which keeps them statically. A null fatigueConfig leaves the fatigue
 * part off, and initConfig, onStart and onStop each check it. appId and appKey reach
 * AceManager.init only when the fatigue part is on.
 */
package com.brimemex.onefunction.open.config;

/**
 * OneFunctionSDK's settings: the app's id and key (the same as OneSDK's) and the parts that are turned on.
 */
public class FunctionConfig {

    private final int appId;
    private final String appKey;
    /**
     * Null unless setFatigueConfig gets a value, and OneFunctionSDK reads null as the fatigue part
     * being off.
     */
    private final FunFatigueConfig fatigueConfig;
    private final FunExtensionConfig extensionConfig;

    private FunctionConfig(Builder builder) {
        appId = builder.appId;
        appKey = builder.appKey;
        fatigueConfig = builder.fatigueConfig;
        extensionConfig = builder.extensionConfig;
    }

    public int getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public FunFatigueConfig getFatigueConfig() {
        return fatigueConfig;
    }

    public FunExtensionConfig getExtensionConfig() {
        return extensionConfig;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * An unset appId reads 0 and an unset appKey reads null; build checks neither.
         */
        private int appId;
        private String appKey;
        private FunFatigueConfig fatigueConfig;
        private FunExtensionConfig extensionConfig;

        public Builder setAppId(int appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setFatigueConfig(FunFatigueConfig fatigueConfig) {
            this.fatigueConfig = fatigueConfig;
            return this;
        }

        public Builder setExtensionConfig(FunExtensionConfig extensionConfig) {
            this.extensionConfig = extensionConfig;
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(this);
        }
    }
}
