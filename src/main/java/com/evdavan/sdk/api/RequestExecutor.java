/*
 * Runs network requests on background tasks and routes their outcome to callbacks. Each of the
 * singleton's three entry points checks connectivity first and, when offline, only calls
 * onNoNetwork instead of starting a task. BaseTask supplies the shared lifecycle: pre-execute
 * interception, an optional cancellable loading dialog bound to an Activity, and network-error
 * reporting. ExecuteTask maps a NetworkResult code to ResultCallback methods, toasts server
 * messages and forces logout on an invalid token. EmptyCallback gives no-op defaults so callers
 * override only what they need.
 */
package com.evdavan.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.net.passport.PassportAsyncTask;
import com.evdavan.sdk.net.passport.PassportCallbacks;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;

public class RequestExecutor {
	private static final String TAG = RequestExecutor.class.getSimpleName();
	/**
	 * Eagerly created single instance; the private constructor below blocks any other.
	 */
	private static final RequestExecutor INSTANCE = new RequestExecutor();

	public static RequestExecutor getInstance() {
		return INSTANCE;
	}

	private RequestExecutor() {
	}

	public void execute(Context context, NetworkRequest params) {
		executeShowError(context, params, true);
	}

	public void executeShowError(Context context, NetworkRequest params, boolean isShowError) {
		// Null context or request throws; when offline no task starts, so onStart and onEnd are
		// never called, only onNoNetwork.
		if ((context == null) || (params == null)) {
			throw new IllegalArgumentException("params is null");
		}
		if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
			if (params.getCallback() != null) {
				params.getCallback().onNoNetwork();
			}
		} else {
			new ExecuteTask(context, params, isShowError).start();
		}
	}

	public void executeWithCallback(Context context, PassportCallbacks params) {
		if ((context == null) || (params == null)) {
			throw new IllegalArgumentException("params is null");
		}
		if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
			if (params.getCallback() != null) {
				params.getCallback().onNoNetwork();
			}
		} else {
			// Same gating as executeShowError, but the work runs in a PassportAsyncTask.
			new PassportAsyncTask(context, params).start();
		}
	}

	public void executeWithListener(Context context, RequestListener params) {
		if ((context == null) || (params == null)) {
			throw new IllegalArgumentException("params is null");
		}
		if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
			if (params.getCallback() != null) {
				params.getCallback().onNoNetwork();
			}
		} else {
			// Same gating again, starting an OpenApiTask.
			new OpenApiTask(context, params).start();
		}
	}

	private void relogin(Context context) {
		// The toast appears only when an account is held, while logout runs in every case.
		if (CorePlatform.getMainHandler().getAccount(context) != null) {
			ToastUtil.show(context, CommonHelper.getString(context, "lib_login_error_and_relogin"));
		}
		CorePlatform.getMainHandler().logout(context);
	}

	public abstract static class BaseTask extends
			InnerAsyncTask<Object, Object, Object> {
		/**
		 * Weak so a pending task does not keep an Activity alive; every use checks for null.
		 */
		protected WeakReference<Context> contextRef;
		protected RequestListener listener;
		private Dialog loadingDialog;

		public BaseTask(Context context, RequestListener listener) {
			this.contextRef = new WeakReference<>(context);
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			Context context = contextRef.get();
			// The task is cancelled when the context has been collected or onPreIntercept returns
			// true; in that case onStart is skipped.
			if ((context == null) || ((listener.getCallback() != null) && (listener
					.getCallback().onPreIntercept()))) {
				cancel(true);
			} else {
				if (listener.getCallback() != null) {
					listener.getCallback().onStart();
				}
				// The dialog needs a non-empty loading message and a still-valid Activity;
				// otherwise the request runs with no dialog.
				if ((!TextUtils.isEmpty(listener.getLoadingMessage()))
						&& ((context instanceof Activity))
						&& (ActivityUtil.isActivityValid((Activity) context))) {
					// Created at most once per task and reused on later calls.
					if (loadingDialog == null) {
						loadingDialog = DialogUtil.createLoadingDialog(context, listener.getLoadingMessage(),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Tapping the dialog dismisses it, cancels the task and
										// then reports onStopLoading.
										getHandler();
										cancel(true);
										if (listener
												.getCallback() != null) {
											listener.getCallback()
													.onStopLoading();
										}
									}
								});
					}
					getMainHandler();
				}
			}
		}

		protected void getMainHandler() {
			// No-op when no dialog was created or it is already showing.
			if ((loadingDialog != null) && (!loadingDialog.isShowing()))
				loadingDialog.show();
		}

		protected void getHandler() {
			Context context = contextRef.get();
			// Dismisses only a showing dialog whose Activity is still valid; with a non-Activity
			// context it only logs.
			if ((loadingDialog != null) && (loadingDialog.isShowing())) {
				if ((context instanceof Activity)) {
					if (ActivityUtil.isActivityValid((Activity) context))
						loadingDialog.dismiss();
				} else {
					Log.e(TAG, "---------------Error! Dialog's mContext is not an Activity!----------------------");
				}
			}
		}

		protected void showNetworkError() {
			Context context = contextRef.get();
			// The toast needs a live context, but onNetworkError reaches the callback either way.
			if (context != null) {
				ToastUtil.show(
								context,
								CommonHelper.getString(
										context,
										"lib_login_network_error"));
			}
			if (listener.getCallback() != null)
				listener.getCallback().onNetworkError();
		}

		// runs on the thread pool from API 11 on, where tasks are serial by default
		public void start() {
			if (Build.VERSION.SDK_INT >= 11)
				executeOnExecutor(THREAD_POOL_EXECUTOR, new Object[0]);
			else
				execute(new Object[0]);
		}
	}

	/**
	 * The listener's network interface must be a NetworkInterface and its callback a
	 * ResultCallback. Any other type throws ClassCastException.
	 */
	private class ExecuteTask extends RequestExecutor.BaseTask {
		/**
		 * When false, showErrorMessage never toasts, whatever the callback says.
		 */
		private final boolean showError;

		/**
		 * A non-static inner class, so onPostExecute can call the outer relogin.
		 */
		public ExecuteTask(Context context, NetworkRequest listener, boolean showError) {
			super(context, listener);
			this.showError = showError;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Without a network interface the result is null, which onPostExecute treats as a
			// network error.
			if (listener.getNetworkInterface() != null) {
				return ((NetworkInterface) listener
						.getNetworkInterface()).onExecuteEvdavanNetworkInterface();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object resultObj) {
			super.onPostExecute(resultObj);
			Context context = contextRef.get();
			// With the context gone nothing happens at all: no dismissal and no callback, not even
			// onEnd.
			if (context != null) {
				// The dialog is dismissed before any callback runs.
				getHandler();
				// A null result reports a network error and skips onEnd.
				if (resultObj == null) {
					showNetworkError();
				} else {
					NetworkResult result = (NetworkResult) resultObj;
					// Code 0 means success. Code 1 and any unlisted code, e.g. 500, both toast and
					// then call onFail.
					switch (result.getCode()) {
					case 0:
						Logger.logDebug(RequestExecutor.TAG, "HttpResponseCode.SUCCEED");
						if (listener.getCallback() != null) {
							((ResultCallback) listener
									.getCallback())
									.onSuccess(result);
						}
						break;
					case 1:
						Logger.logDebug(RequestExecutor.TAG, "HttpResponseCode.FAILED");
						showErrorMessage(result);
						if (listener.getCallback() != null) {
							((ResultCallback) listener
									.getCallback())
									.onFail(result);
						}
						break;
					case 10004:
						Logger.logDebug(RequestExecutor.TAG, "HttpResponseCode.INVALID_TOKEN");
						// relogin runs before onTokenInvalid is delivered.
						relogin(context);
						if (listener
								.getCallback() != null) {
							((ResultCallback) listener
									.getCallback()).onTokenInvalid(
											result);
						}
						break;
					case -1:
						Logger.logDebug(RequestExecutor.TAG, "HttpResponseCode.NETWORK_ERROR");
						// Code -1 calls only onNetworkError, but still reaches onEnd below.
						showNetworkError();
						break;
					default:
						Logger.logDebug(RequestExecutor.TAG, "HttpResponseCode.default");
						showErrorMessage(result);
						if (listener.getCallback() != null) {
							((ResultCallback) listener
									.getCallback())
									.onFail(result);
						}
						break;
					}
					// Runs after every code branch, so each non-null result ends with onEnd.
					if (listener
							.getCallback() != null)
						listener
								.getCallback()
								.onEnd();
				}
			}
		}

		/**
		 * The toast appears only when there is no callback or the callback's isShowError returns
		 * true. It also needs the showError flag set and a non-empty result.getMessage().
		 */
		protected void showErrorMessage(NetworkResult<?> result) {
			if ((listener.getCallback() == null)
					|| (((ResultCallback) listener
							.getCallback()).isShowError(result))) {
				Context context = contextRef.get();
				if ((context != null) && (result != null)
						&& (!TextUtils.isEmpty(result.getMessage()))
						&& (showError)) {
					ToastUtil
							.show(context,
									result.getMessage());
				}
			}
		}
	}

	/**
	 * No-op implementation of every callback method; subclasses override only the events they
	 * handle.
	 */
	public static class EmptyCallback<T> implements
			RequestExecutor.ResultCallback<T> {
		@Override
		public void onNoNetwork() {
		}

		@Override
		public void onStart() {
		}

		@Override
		public boolean onPreIntercept() {
			// Returning false means this callback never cancels a task in onPreExecute.
			return false;
		}

		@Override
		public void onStopLoading() {
		}

		@Override
		public void onEnd() {
		}

		@Override
		public void onSuccess(NetworkResult<T> result) {
		}

		@Override
		public void onTokenInvalid(NetworkResult<T> result) {
		}

		@Override
		public void onFail(NetworkResult<T> result) {
		}

		@Override
		public void onNetworkError() {
		}

		@Override
		public boolean isShowError(NetworkResult<T> result) {
			// Returning true lets server messages be toasted, subject to the task's showError
			// flag.
			return true;
		}
	}

	public static abstract interface ResultCallback<T> extends
            RequestExecutor.BaseCallback {
		/**
		 * The result methods follow ExecuteTask's code mapping: onSuccess for 0, onTokenInvalid
		 * for 10004 and onFail for 1 and unlisted codes.
		 */
		public abstract void onSuccess(NetworkResult<T> result);

		public abstract void onTokenInvalid(NetworkResult<T> result);

		public abstract void onFail(NetworkResult<T> result);

		public abstract boolean isShowError(NetworkResult<T> result);
	}

	public static abstract interface BaseCallback {
		public abstract void onNoNetwork();

		public abstract void onStart();

		/**
		 * Consulted before onStart; returning true cancels the task.
		 */
		public abstract boolean onPreIntercept();

		public abstract void onStopLoading();

		public abstract void onNetworkError();

		public abstract void onEnd();
	}

	public static abstract interface NetworkInterface extends
            RequestExecutor.Marker {
		/**
		 * Called on the background thread; its return value becomes the result handled in
		 * onPostExecute, and a null return is treated as a network error.
		 */
		public abstract NetworkResult onExecuteEvdavanNetworkInterface();
	}

	/**
	 * Has no members; NetworkInterface extends it.
	 */
	public static abstract interface Marker {
	}
}
