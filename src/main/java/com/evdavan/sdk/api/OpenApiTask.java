/*
 * Runs the listener's network interface in the background, then hands the NetworkResult to the
 * listener's callback on the main thread. The callback chosen depends on the result code.
 */
package com.evdavan.sdk.api;

import android.content.Context;

import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.util.Logger;

public class OpenApiTask extends RequestExecutor.BaseTask {

    public OpenApiTask(Context context, RequestListener listener) {
        super(context, listener);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // A listener with no network interface gives a null result, which onPostExecute reports as
        // a network error.
        return listener.getNetworkInterface() != null ? ((RequestExecutor.NetworkInterface) listener.getNetworkInterface())
                .onExecuteEvdavanNetworkInterface() : null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        Context context = contextRef.get();
        // If the context is no longer held, no error is shown and no callback runs.
        if (context != null) {
            getHandler();
            // A null result shows the error but skips onEnd.
            if (result == null) {
                showNetworkError();
            } else {
                NetworkResult networkResult = (NetworkResult) result;
                switch (networkResult.getCode()) {
                    // Code -1 only shows the network error. The callback is not called for it, but
                    // onEnd still runs below.
                    case -1:
                        Logger.logDebug("OpenApiAsyncTask",
                                "HttpResponseCode.NETWORK_ERROR");
                        showNetworkError();
                        break;
                    case 0:
                        Logger.logDebug("OpenApiAsyncTask",
                                "HttpResponseCode.SUCCEED");
                        if (listener.getCallback() != null) {
                            ((RequestExecutor.ResultCallback) listener.getCallback())
                                    .onSuccess(networkResult);
                        }
                        break;

                    case 1:
                        Logger.logDebug("OpenApiAsyncTask",
                                "HttpResponseCode.FAILED");
                        if (listener.getCallback() != null) {
                            ((RequestExecutor.ResultCallback) listener.getCallback()).onFail(networkResult);
                        }
                        break;
                    default:
                        // Codes other than -1 and 0, including 1, go to onFail.
                        if (listener.getCallback() != null) {
                            ((RequestExecutor.ResultCallback) listener.getCallback()).onFail(networkResult);
                        }
                        break;
                }
                // onEnd runs after every non-null result, whatever its code.
                if (listener.getCallback() != null) {
                    listener.getCallback().onEnd();
                }
            }

        }
    }
}
