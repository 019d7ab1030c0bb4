/*
 * Runs a background payment request with an optional loading dialog and sorts its PayResponse into
 * success, failure or invalid-token handling. Before execution it checks the network, cancels when
 * the network is down, and otherwise creates the loading dialog once and shows it. When the result
 * arrives, dispatchResponse dismisses the dialog, shows a toast for errors, and calls the
 * onSuccess or onFailure hooks that subclasses override. The context passed in must be an
 * Activity, because it becomes the dialog's owner activity.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.PayManager;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.ToastUtil;

public abstract class BaseResultHandler extends InnerAsyncTask {

    private Context context;

    private String loadingText;

    private boolean showLoading;

    private Dialog progressDialog;

    public static final String TAG = BaseResultHandler.class.getSimpleName();

    public BaseResultHandler(Context context, String loadingText) {
        this(context, loadingText, true);
    }

    public BaseResultHandler(Context context, String loadingText, boolean showLoading) {
        this.context = context;
        this.loadingText = loadingText;
        this.showLoading = showLoading;

    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        // The background result is expected to be a PayResponse or null; null leads to the generic
        // network error toast.
        dispatchResponse((PayResponse) result);
    }

    @Override
    protected void onPreExecute() {
        // A null context cancels the task, but the rest of this method still runs with that null
        // context.
        if (context == null) {
            cancel(true);
        }
        // getMainHandler returns true when there is no network; it has already cancelled the task,
        // so no loading dialog is shown.
        if (!getMainHandler()) {
            if (showLoading) {
                // The dialog is built only once per handler, and later calls just show it again.
                if (progressDialog == null) {
                    progressDialog = DialogUtil.createLoadingDialog(context, loadingText,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Tapping the dialog's button closes it, cancels the task and
                                    // then runs the getHandler hook so subclasses can react.
                                    progressDialog.dismiss();
                                    cancel(true);
                                    getHandler();
                                }
                            });
                    if (null != progressDialog) {
                        // The owner activity set here is what dismissLoadingDialog checks before
                        // it dismisses.
                        progressDialog.setOwnerActivity((Activity) context);
                    }
                }
                showLoadingDialog();
            }
        }
    }

    protected void getHandler() {

    }

    protected boolean getMainHandler() {
        NetworkUtil checker = NetworkUtil.getInstance(context);
        if (!checker.isNetworkAvailable()) {
            cancel(true);
            return true;
        }
        return false;
    }

    protected void showLoadingDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    protected void dismissLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            Activity activity = progressDialog.getOwnerActivity();
            // Dismissing while the owner activity is gone or finishing is skipped, and the dialog
            // then stays in the showing state.
            if (activity != null && !activity.isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    protected void dispatchResponse(PayResponse<?> hdPayResult) {
        // With a null context nothing happens at all: the dialog is not dismissed and no hook
        // runs.
        if (context != null) {
            dismissLoadingDialog();
            if (hdPayResult == null) {
                showNetworkError();
            } else {
                // Codes 1 and any other code not listed are handled the same way: a toast with the
                // server message, then onFailure.
                switch (hdPayResult.getCode()) {
                    case 0:
                        Logger.logDebug(TAG, "HttpResponseCode.SUCCEED");
                        onSuccess(hdPayResult);
                        break;
                    case -1:
                        Logger.logDebug(TAG, "HttpResponseCode.NETWORK_ERROR");
                        ToastUtil.show(context,
                                ResourceUtils.getString(context, "BaseResultAsyncTask_netword_error"));
                        onFailure(hdPayResult);
                        break;
                    case 10004:
                        // The toast appears only when a session existed, but logout and
                        // onTokenInvalid run in every case.
                        if (PayManager.getInstance(context).getSession() != null) {
                            ToastUtil.show(context,
                                    ResourceUtils.getString(context, "BaseResultAsyncTask_invalid_token"));
                        }
                        PayManager.getInstance(context).logout();
                        onTokenInvalid(hdPayResult);
                        break;
                    case 1:
                        Logger.logDebug(TAG, "HttpResponseCode.FAILED");
                        showErrorMessage(hdPayResult);
                        onFailure(hdPayResult);
                        break;
                    default:
                        Logger.logDebug(TAG, "HttpResponseCode.default");
                        showErrorMessage(hdPayResult);
                        onFailure(hdPayResult);
                        break;
                }
            }
        }
    }

    private void onTokenInvalid(PayResponse<?> hdPayResult) {

    }

    protected void showErrorMessage(PayResponse<?> hdPayResult) {
        // An empty or null message shows nothing, and onFailure still runs afterwards.
        if (hdPayResult != null && !TextUtils.isEmpty(hdPayResult.getMessage())) {
            ToastUtil.show(context, hdPayResult.getMessage());
        }
    }

    protected void onSuccess(PayResponse<?> hdPayResult) {

    }

    protected void onFailure(PayResponse<?> hdPayResult) {

    }

    protected void showNetworkError() {
        ToastUtil.show(context,
                ResourceUtils.getString(context, "lib_pay_error_check_net_and_restart"));
    }

}
