/*
 * Immutable fatigue settings made through newBuilder. A non-null instance in FunctionConfig is
 * what turns the fatigue part on, and hasToast is its only setting.
 */
package com.brimemex.onefunction.open.config;

/**
 * The fatigue (anti-addiction / anti-cheat) part of OneFunctionSDK; giving it turns that part on.
 */
public class FunFatigueConfig {

    private final boolean hasToast;

    private FunFatigueConfig(Builder builder) {
        hasToast = builder.hasToast;
    }

    public boolean isHasToast() {
        return hasToast;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * hasToast is true unless setHasToast(false) is called.
         */
        private boolean hasToast = true;

        public Builder setHasToast(boolean hasToast) {
            this.hasToast = hasToast;
            return this;
        }

        public FunFatigueConfig build() {
            return new FunFatigueConfig(this);
        }
    }
}
