/*
 * Checks a saved user id and token in the background and reports the outcome to an optional
 * Callback. onPreExecute may show a cancellable loading dialog, doInBackground calls LoginManager,
 * and onPostExecute closes the dialog and calls onSuccess or onFailure. setMessage and
 * setAutoLogin must be called before the task starts, because onPreExecute and doInBackground read
 * them.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtils;

import java.lang.ref.WeakReference;

public class CheckTokenTask extends InnerAsyncTask<Integer, Object, NetworkResult<Object>> {
	/**
	 * Held weakly so the task does not keep the Activity alive; once it is collected, each step
	 * returns early.
	 */
	private final WeakReference<Context> contextRef;
	private final long                   userId;
	private final String                 token;
	private       boolean                showDialog = true;
	private       boolean				 loginFlag;
	private       String                 message;
	private       Dialog                 dialog;
	private 	  Callback 			     callback;
	private 	  boolean				 autoLogin = true;
	
	public CheckTokenTask(Context context, long userId, String token) {
		contextRef = new WeakReference<Context>(context);
		this.userId = userId;
		this.token = token;
	}

	public CheckTokenTask(Context context, long userId,  String token, boolean showDialog, boolean loginFlag, Callback callback) {
		this(context, userId, token);
		this.showDialog = showDialog;
		this.loginFlag = loginFlag;
		this.callback = callback;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setAutoLogin(boolean autoLogin) { this.autoLogin = autoLogin; }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		
		if (dialog == null && showDialog) {
			// The localized lib_auto_logining text is used only when setMessage left the message
			// null.
			message = message == null ? ResourceUtils.getString(context, "lib_auto_logining") : message;
			if (context instanceof Activity) {
				Activity act = (Activity) context;
				if (ActivityUtil.isActivityValid(act)) {
					dialog = DialogUtil.createLoadingDialog(act, message, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener given to the loading dialog closes it and asks the task
							// to cancel with interruption allowed.
							dialog.dismiss();
							cancel(true);
						}
					});
				}
			}
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		}
	}
	
	@Override
	protected NetworkResult<Object> doInBackground(Integer... args) {
		Context context = contextRef.get();
		// autoLogin true syncs as well and passes loginFlag; a null result means the context was
		// gone.
		return  context != null ? (autoLogin ? LoginManager.getInstance().autoLoginAndSync(context, userId, token, loginFlag) : LoginManager.getInstance().autoLogin(context, userId, token)) : null;
	}
	
	@Override
	protected void onPostExecute(NetworkResult<Object> result) {
		super.onPostExecute(result);
		Context context = contextRef.get();
		// On a null result this returns before the dialog is dismissed, and neither callback runs.
		if (context == null || result == null) {
			return;
		}
		dismissDialog();
		// Only code 0 counts as success; any other code, for example -1, goes to onFailure with
		// the whole result.
		switch (result.getCode()) {
		case 0:
			Logger.logDebug("CheckTokenTask", "Constant.LOGIN_SUCCESS");
			if (callback != null)
				callback.onSuccess();
			break;
		default:
			if (callback != null)
				callback.onFailure(result);
			break;
		}
	}

	protected void dismissDialog() {
		// The cast is only reached when a dialog exists, and a dialog is only created for an
		// Activity context.
		if (dialog != null && dialog.isShowing()
				&& ActivityUtil.isActivityValid((Activity) contextRef.get())) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With no callback set, the outcome is dropped after the dialog closes.
	 */
	public interface Callback {
		public void onSuccess();
		public void onFailure(NetworkResult<Object> result);
	}
}
