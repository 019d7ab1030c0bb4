/*
 * show and showErrorToast differ only in duration, short or long; both go through one helper that
 * runs the toast on the main looper.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toasts from any thread; an empty message shows nothing.
 */
public class ToastUtil {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void show(Context context, String message) {
		makeToast(context, message, Toast.LENGTH_SHORT);
	}

	public static void showErrorToast(Context context, String message) {
		makeToast(context, message, Toast.LENGTH_LONG);
	}

	private static void makeToast(Context context, final String message, final int duration) {
		if (context == null || TextUtils.isEmpty(message)) {
			return;
		}
		// The application context outlives any activity, so a toast posted for later does not hold
		// one.
		final Context appContext = context.getApplicationContext();
		// On the main thread the toast shows at once; otherwise it is posted to the main handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(appContext, message, duration).show();
		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, message, duration).show();
				}
			});
		}
	}
}
