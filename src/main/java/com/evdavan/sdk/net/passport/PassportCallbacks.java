/*
 * Carries the username, the ResultSupplier that performs a passport request and the ResultCallback
 * that receives its NetworkResult, which PassportAsyncTask reads back through its listener.
 * Builder gathers the three values, and build copies them into a new PassportCallbacks.
 * SimpleCallback gives empty defaults, so callers override only the hooks they need.
 */
package com.evdavan.sdk.net.passport;

import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.net.CallbackBase;
import com.evdavan.sdk.api.RequestExecutor;

public class PassportCallbacks extends CallbackBase {

    public static class Builder<T> {

        private ResultSupplier<T> supplier;

        private ResultCallback<T> callback;

        private String username;

        public Builder<T> setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder<T> setSupplier(ResultSupplier<T> supplier) {
            this.supplier = supplier;
            return this;
        }

        public Builder<T> setCallback(ResultCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Each call creates a fresh instance, and any value never set is passed on as null.
         */
        public PassportCallbacks build() {
            PassportCallbacks callbacks = new PassportCallbacks();
            callbacks.setUsername(username);
            callbacks.setSupplier(supplier);
            callbacks.setCallback(callback);
            return callbacks;
        }

    }

    public interface ResultSupplier<T> extends RequestExecutor.Marker {
        NetworkResult<T> supply();
    }

    public interface ResultCallback<T> extends RequestExecutor.BaseCallback {
        void onSuccess(NetworkResult<T> result);
        void onFailure(NetworkResult<T> result);
        boolean shouldHandleFailure(NetworkResult<T> result);
    }

    public static abstract class SimpleCallback<T> implements ResultCallback<T> {

        @Override
        public void onSuccess(NetworkResult<T> result) {}

        @Override
        public void onFailure(NetworkResult<T> result) {}

        /**
         * Returning true by default means PassportAsyncTask toasts failure messages unless a
         * subclass overrides this.
         */
        @Override
        public boolean shouldHandleFailure(NetworkResult<T> result) {
            return true;
        }

        @Override
        public void onNoNetwork() {}

        @Override
        public void onStart() {}

        @Override
        public boolean onPreIntercept() { return false; }

        @Override
        public void onStopLoading() {}

        @Override
        public void onEnd() {}

        @Override
        public void onNetworkError() {}

    }

}
