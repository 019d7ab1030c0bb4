package com.evdavan.sdk.bean;

/**
 * A result handed back to a page's JavaScript callback.
 */
public class JsCallResult {

    public String callbackId;
    public String data;

    public static JsCallResult create(String callbackId, String data) {
        JsCallResult result = new JsCallResult();
        result.callbackId = callbackId;
        result.data = data;
        return result;
    }

    /**
     * The {"code":..,"data":..} object a JavaScript callback receives.
     */
    public static class JsCallResultBuilder<T> {
        private int code;
        private T data;

        public JsCallResultBuilder<T> setCode(int code) {
            this.code = code;
            return this;
        }

        public JsCallResultBuilder<T> setData(T data) {
            this.data = data;
            return this;
        }
    }
}
