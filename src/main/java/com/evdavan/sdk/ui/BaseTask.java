package com.evdavan.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.sdk.bean.ApiResponse;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;

/**
 * Base of the forum requests: start() checks validate() / beforeExecute(), runs request() in the
 * background behind an optional loading dialog, then routes the ApiResponse: code 0 to
 * onSuccess, any other answer to onError and onFailure, no answer to onFailure(null). onFinished
 * runs last in every case.
 */
public abstract class BaseTask extends InnerAsyncTask<Object, Void, ApiResponse> {

    private final Context context;
    private final String message;
    private final boolean showDialog;
    private Dialog loadingDialog;
    private volatile boolean cancelled;
    private volatile boolean finished;

    public BaseTask(Context context, String message) {
        this(context, message, true);
    }

    public BaseTask(Context context, String message, boolean showDialog) {
        this.context = context;
        this.message = message;
        this.showDialog = showDialog;
    }

    public void start() {
        if (beforeExecute()) {
            finished = true;
            return;
        }
        execute();
    }

    /**
     * True stops the task before it runs.
     */
    protected boolean beforeExecute() {
        return validate();
    }

    /**
     * True when the task cannot run: no network (a toast says so).
     */
    protected boolean validate() {
        if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_login_network_error"));
            return true;
        }
        return false;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * A cancelled task delivers no result to its callbacks.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    protected void onPreExecute() {
        if (showDialog && !TextUtils.isEmpty(message) && context instanceof Activity
                && ActivityUtil.isActivityValid((Activity) context)) {
            loadingDialog = DialogUtil.createLoadingDialog(context, message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLoadingDialog();
                    cancel(true);
                }
            });
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }
    }

    @Override
    protected ApiResponse doInBackground(Object... params) {
        return request(params);
    }

    protected abstract ApiResponse request(Object... params);

    @Override
    protected void onPostExecute(ApiResponse response) {
        dismissLoadingDialog();
        finished = true;
        if (!cancelled) {
            if (response != null && response.getCode() == 0) {
                onSuccess(response);
            } else {
                if (response != null) {
                    onError(response);
                }
                onFailure(response);
            }
        }
        onFinished();
    }

    @Override
    protected void onCancelledNoResult() {
        dismissLoadingDialog();
        finished = true;
        onCancel();
        onFinished();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    protected void onSuccess(ApiResponse response) {
    }

    /**
     * Shows the server's message, or the network error text when there was no answer.
     */
    protected void onFailure(ApiResponse response) {
        ToastUtil.show(context, response == null
                ? CommonHelper.getString(context, "lib_login_network_error") : response.getMessage(context));
    }

    protected void onError(ApiResponse response) {
    }

    protected void onCancel() {
    }

    protected void onFinished() {
    }
}
