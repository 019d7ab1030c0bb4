/*
 * Immutable settings for handling the terms-dialog answer, made through the nested Builder.
 * FunExtensionAPI reads the agree and disagree callbacks first and uses the game activity class
 * only as the agree fallback. Any field left unset in the builder stays null.
 */
package com.brimemex.onefunction.open.bean;

import com.brimemex.onefunction.open.callback.IAgreeUserTermCallback;
import com.brimemex.onefunction.open.callback.IDisAgreeUserTermCallback;

/**
 * What the user-terms screen does with the answer: the callbacks, and the game activity that is started on agree
 * when no agree callback is given.
 */
public class UserTermConfig {

    /**
     * Used by FunExtensionAPI only when agreeUserTermCallback is null.
     */
    private final Class<?> gameActivityClass;
    private final IAgreeUserTermCallback agreeUserTermCallback;
    private final IDisAgreeUserTermCallback disAgreeUserTermCallback;

    /**
     * Copies the builder's values once, so later builder changes don't reach this instance.
     */
    private UserTermConfig(Builder builder) {
        gameActivityClass = builder.gameActivityClass;
        agreeUserTermCallback = builder.agreeUserTermCallback;
        disAgreeUserTermCallback = builder.disAgreeUserTermCallback;
    }

    public Class<?> getGameActivityClass() {
        return gameActivityClass;
    }

    public IAgreeUserTermCallback getAgreeUserTermCallback() {
        return agreeUserTermCallback;
    }

    public IDisAgreeUserTermCallback getDisAgreeUserTermCallback() {
        return disAgreeUserTermCallback;
    }

    /**
     * Each setter returns the builder for chaining, and every build call makes a new config from
     * the current values.
     */
    public static class Builder {
        private Class<?> gameActivityClass;
        private IAgreeUserTermCallback agreeUserTermCallback;
        private IDisAgreeUserTermCallback disAgreeUserTermCallback;

        public Builder setGameActivityClass(Class<?> gameActivityClass) {
            this.gameActivityClass = gameActivityClass;
            return this;
        }

        public Builder setAgreeUserTermCallback(IAgreeUserTermCallback callback) {
            this.agreeUserTermCallback = callback;
            return this;
        }

        public Builder setDisAgreeUserTermCallback(IDisAgreeUserTermCallback callback) {
            this.disAgreeUserTermCallback = callback;
            return this;
        }

        public UserTermConfig build() {
            return new UserTermConfig(this);
        }
    }
}
