/*
 * Runs a passport request off the main thread and reports its outcome through the listener's
 * ResultCallback. A result code of 0 counts as success. Any other code may show the server message
 * as a toast and then calls onFailure. A null result is reported through showNetworkError instead.
 */
package com.evdavan.sdk.net.passport;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;

/**
 * Runs the supplied request in doInBackground and dispatches the NetworkResult to the
 * ResultCallback in onPostExecute.
 */
public class PassportAsyncTask extends RequestExecutor.BaseTask {

    public PassportAsyncTask(Context context, PassportCallbacks callbacks) {
        super(context, callbacks);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The supplier must be a ResultSupplier, or the cast fails. With no supplier the task
        // returns null, which onPostExecute treats as a network error.
        if(listener.getSupplier() != null) {
            return ((PassportCallbacks.ResultSupplier) listener.getSupplier()).supply();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object ret) {
        super.onPostExecute(ret);
        // Once the context is gone, no callback runs at all, not even onEnd.
        if (contextRef.get() == null) return;
        getHandler();
        if (ret == null) {
            showNetworkError();
        } else {
            NetworkResult<?> result = (NetworkResult<?>) ret;
            switch (result.getCode()) {
                case 0 :
                    Logger.logDebug("TortatixPassportAsyncTask", "HttpResponseCode.SUCCEED");
                    if (listener.getCallback() != null) {
                        ((PassportCallbacks.ResultCallback) listener.getCallback()).onSuccess(result);
                    }
                    break;
                default : {
                    Logger.logDebug("TortatixPassportAsyncTask", "HttpResponseCode.default");
                    reportError(result);
                    if (listener.getCallback() != null) {
                        ((PassportCallbacks.ResultCallback) listener.getCallback()).onFailure(result);
                    }
                    break;
                }
            }
            // onEnd follows both onSuccess and onFailure, but it is not called on the null-result
            // path.
            if (listener.getCallback() != null) {
                listener.getCallback().onEnd();
            }
        }
    }

    protected void reportError(NetworkResult<?> result) {
        // A toast appears when there is no callback, or when the callback's shouldHandleFailure
        // returns true, and only if the message is non-empty. A callback returning false
        // suppresses the toast but still receives onFailure.
        if (listener.getCallback() == null
                || ((PassportCallbacks.ResultCallback) listener.getCallback()).shouldHandleFailure(result)) {
            Context context = contextRef.get();
            if (context != null && result != null && !TextUtils.isEmpty(result.getMessage())) {
                ToastUtil.show(context, result.getMessage());
            }
        }
    }

}
