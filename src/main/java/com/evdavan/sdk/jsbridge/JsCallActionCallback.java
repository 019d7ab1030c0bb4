package com.evdavan.sdk.jsbridge;

/**
 * Receives the answer to a call that the page made, to hand back to the page's callback.
 */
public interface JsCallActionCallback {

	void onJsCallResult(String callbackId, String result);
}
