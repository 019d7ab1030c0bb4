/*
 * Adapts a RequestTask to BaseResultHandler, with a new anonymous subclass for each call.
 * doInBackground runs the task's supplier, and the handler's hooks pass the result on to the
 * task's callback. Every hook checks for a null callback first. The shared instance holds no
 * state.
 */
package com.evdavan.pay.network;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.ui.BaseResultHandler;

/**
 * Runs a RequestTask through BaseResultHandler: loading dialog, network check, and the answer
 * routed by its code to the task's callback.
 */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Context context, final RequestTask task) {
        // The dialog flag is true only when the loading text is non-empty.
        new BaseResultHandler(context, task.getLoadingText(), !TextUtils.isEmpty(task.getLoadingText())) {
            @Override
            protected Object doInBackground(Object... params) {
                return task.getRequest().doRequest();
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onSuccess(PayResponse<?> response) {
                if (task.getCallback() != null) {
                    task.getCallback().onSuccess(response);
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onFailure(PayResponse<?> response) {
                if (task.getCallback() != null) {
                    task.getCallback().onFailure(response);
                }
            }

            @Override
            protected boolean getMainHandler() {
                // When the base check returns true, showNetworkError runs, and it also calls the
                // callback's onError. The base answer is passed on unchanged.
                boolean noNetwork = super.getMainHandler();
                if (noNetwork) {
                    showNetworkError();
                }
                return noNetwork;
            }

            @Override
            protected void showNetworkError() {
                super.showNetworkError();
                if (task.getCallback() != null) {
                    task.getCallback().onError();
                }
            }

            @Override
            protected void getHandler() {
                if (task.getCallback() != null) {
                    task.getCallback().onError();
                }
            }
        }.execute();
    }

    public interface RequestSupplier {
        /**
         * Raw PayResponse, so a supplier may return any response type; nothing checks it against
         * the callback's type parameter, hence the unchecked hooks above.
         */
        PayResponse doRequest();
    }

    /**
     * onError: no answer, no network, or the loading dialog was cancelled.
     */
    public static class ResponseCallback<T> {
        public void onSuccess(PayResponse<T> response) {
        }

        public void onFailure(PayResponse<T> response) {
        }

        public void onError() {
        }
    }
}
