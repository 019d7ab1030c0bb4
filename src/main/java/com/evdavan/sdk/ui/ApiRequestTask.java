/*
 * Runs a network request as an InnerAsyncTask and hands the NetworkResult it returns to
 * overridable hooks, chosen by result code. start() launches the task. onPreExecute first checks
 * the network through getHandler, then builds and shows a loading dialog, but only for a valid
 * Activity context. onPostExecute casts the result and passes it to handleResponse, which closes
 * the dialog before choosing among onSuccess, onError, onTokenInvalid and onReloginRequired. The
 * Context is held only through a WeakReference, so each step reads it again and skips UI work once
 * it has been cleared.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;

/**
 * API请求任务基类，负责加载框的显示与关闭，并按返回码分发请求结果
 */
public abstract class ApiRequestTask extends InnerAsyncTask {

  public static final String LOG_TAG = ApiRequestTask.class.getSimpleName();
  protected WeakReference<Context> contextRef; // 使用弱引用的时候,尽量本地赋值起来,免得下面get之后为空了
  /**
   * Created lazily in onPreExecute and reused if onPreExecute runs again; stays null when no
   * dialog was wanted, and the show and dismiss helpers check for that.
   */
  private Dialog loadingDialog;
  private String message;
  private boolean showDialog;
  /**
   * Defaults to false; only the four-argument constructor can set it, and handleResponse reads it
   * only for code 12004.
   */
  private boolean reloginOnExpire = false;

  @Override
  protected void onPostExecute(Object response) {
    // The result arrives as a plain Object and is cast unchecked. A null result passes the cast
    // and ends in showAccountError.
    @SuppressWarnings("unchecked") NetworkResult<?> networkResult = (NetworkResult<?>) response;
    handleResponse(networkResult);
  }

  /**
   * {@link #ApiRequestTask(Context, String, boolean, boolean)}
   */
  public ApiRequestTask(Context context, String message, boolean showDialog) {
    this(context, message, showDialog, false);
  }

  /**
   * @param context
   * @param message       加载框的提示文本
   * @param showDialog    网络可用、showDialog 为 true 且 context 为 Activity 时才会出现 dialog
   * @param reloginOnExpire 为 true 时，返回需要重新登录的结果后会调用 onReloginRequired()
   */
  public ApiRequestTask(Context context, String message, boolean showDialog, boolean reloginOnExpire) {
    this.contextRef = new WeakReference<Context>(context);
    this.message = message;
    this.showDialog = showDialog;
    this.reloginOnExpire = reloginOnExpire;
  }

  /**
   * constructor with common arguments, it will show loading dialog
   *
   * @param context
   * @param message
   */
  public ApiRequestTask(Context context, String message) {
    // Passes showDialog as true, but the dialog still appears only when the network is up and the
    // context is a valid Activity.
    this(context, message, true);
  }

  @Override
  protected void onPreExecute() {

    Context context = contextRef.get();
    if (context == null) {
      cancel(true);
    }
    // getHandler is evaluated first and cancels the task itself when the network is down, so no
    // dialog is shown then, whatever showDialog says.
    if (!getHandler() && showDialog && context instanceof Activity) {
      Activity activity = (Activity) context;
      if (ActivityUtil.isActivityValid(activity)) {
        if (loadingDialog == null) {
          // Tapping the dialog's cancel view dismisses the dialog, cancels the task and then calls
          // getMainHandler, so a subclass can react to a user cancel.
          loadingDialog = DialogUtil.createLoadingDialog(context, message, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              loadingDialog.dismiss();
              cancel(true);
              getMainHandler();
            }
          });
          if (loadingDialog != null) {
            // The owner Activity recorded here is what dismissLoadingDialog later checks through
            // getOwnerActivity before dismissing.
            loadingDialog.setOwnerActivity(activity);
          }
        }
        showLoadingDialog();
      }
    }
  }

  /** 点击加载框取消任务后调用，子类可重写 */
  protected void getMainHandler() {
  }

  /** 网络不可用时取消任务并返回 true */
  protected boolean getHandler() {
    boolean returnValue = false;
    NetworkUtil networkUtil = NetworkUtil.getInstance(contextRef.get());
    if (!networkUtil.isNetworkAvailable()) {
      cancel(true);
      returnValue = true;
    }
    return returnValue;
  }

  protected void showLoadingDialog() {
    if (loadingDialog != null && !loadingDialog.isShowing()) {
      loadingDialog.show();
    }
  }

  protected void dismissLoadingDialog() {
    // Dismissal is skipped once the owner Activity is no longer valid, and an exception thrown by
    // dismiss is printed instead of propagating into handleResponse.
    if (loadingDialog != null && loadingDialog.isShowing() && ActivityUtil.isActivityValid(loadingDialog
                                                                                              .getOwnerActivity())) {
      try {
        loadingDialog.dismiss();
      } catch (Exception e) {
          e.printStackTrace();
      }
    }
  }

  protected void handleResponse(NetworkResult<?> networkResult) {
    // 每次回调之后都要检测context是否为空,为空就别弹框或者UI了
    Context context = contextRef.get();
    if (context != null) {
      // The dialog is closed before any branch runs, so every code, and a null result too,
      // finishes with it hidden.
      dismissLoadingDialog();
      if (networkResult == null) {
        showAccountError();
      } else {
        switch (networkResult.getCode()) {
        case 0:
          Logger.logDebug(LOG_TAG, "HttpResponseCode.SUCCEED");
          onSuccess(networkResult);
          break;
        case 1:
          Logger.logDebug(LOG_TAG, "HttpResponseCode.FAILED");
          showErrorMessage(networkResult);
          onError(networkResult);
          break;
        case 10004:
          Logger.logDebug(LOG_TAG, "HttpResponseCode.INVALID_TOKEN");
          // The toast appears only while an account is stored, but logout and onTokenInvalid run
          // in either case.
          if(CorePlatform.getMainHandler().getAccount(context)!=null){
            ToastUtil.show(context, CommonHelper.getString(context, "lib_login_error_and_relogin"));
          }          
          CorePlatform.getMainHandler().logout(context);
          onTokenInvalid(networkResult);
          break;
        case -1:
          Logger.logDebug(LOG_TAG, "HttpResponseCode.NETWORK_ERROR");
          ToastUtil.show(context, CommonHelper.getString(context, "lib_login_network_error"));
          onError(networkResult);
          break;
        case 10017:
          Logger.logDebug(LOG_TAG, "HttpResponseCode.WEIBO_NOT_EXIT_OR_TOKEN_INVALID");
          onError(networkResult);
          break;
        // For 12004 nothing is logged or shown and onError is not called; onReloginRequired runs
        // only if reloginOnExpire is true.
        case 12004:
          if (reloginOnExpire) {
            onReloginRequired();
          }
          break;
        // Any unlisted code, for example 500, shows the server message if it is non-empty and then
        // calls onError.
        default:
          Logger.logDebug(LOG_TAG, "HttpResponseCode.default");
          showErrorMessage(networkResult);
          onError(networkResult);
          break;
        }
      }
    }
  }

  /**
   * Token过期或无效后的处理
   *
   * @param networkResult
   */
  protected void onTokenInvalid(NetworkResult<?> networkResult) {

  }

  protected void showErrorMessage(NetworkResult<?> networkResult) {
    Context context = contextRef.get();
    if (context != null && networkResult != null && !TextUtils.isEmpty(networkResult.getMessage())) {
      ToastUtil.show(context, "" + networkResult.getMessage());
    }
  }

  protected void onSuccess(NetworkResult<?> networkResult) {

  }

  protected void onError(NetworkResult<?> networkResult) {

  }

  protected void onReloginRequired() {

  }

  protected void showAccountError() {
    Context context = contextRef.get();
    if (context != null) {
      ToastUtil.show(context, CommonHelper.getString(context, "lib_login_account_error"));
    }
  }
  
  public void start() {
    // executeOnExecutor() exists only from API 11; older systems use execute().
    if (Build.VERSION.SDK_INT >= 11) {
      executeOnExecutor(THREAD_POOL_EXECUTOR, new Object[0]);
    } else {
      this.execute(new Object[0]);
    }
  }
  
  /**
   * Returns this so it can be chained before start(); it affects the dialog only if called before
   * onPreExecute runs.
   */
  public ApiRequestTask setShowDialog(boolean showDialog) {
    this.showDialog = showDialog;
    return this;
  }
}
