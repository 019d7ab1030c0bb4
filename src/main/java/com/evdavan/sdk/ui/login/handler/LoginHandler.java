/*
 * Holds what every platform login handler shares. A caller attaches an activity, sets the
 * autoLogin and promptOnFail flags, then calls login(). Subclasses read the flags and the stored
 * activity, and may override onActivityResult and isSsoSupported, which by default do nothing and
 * return false.
 */
package com.evdavan.sdk.ui.login.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public abstract class LoginHandler {

	protected Context context;
	private boolean autoLogin;
	private boolean promptOnFail;

	private WeakReference<Activity> activityRef;

	/**
	 * A null activity is ignored, so any earlier context and reference stay. context keeps the
	 * application context, so it outlives the activity.
	 */
	public void attachActivity(Activity activity) {
		if (activity != null) {
			this.context = activity.getApplicationContext();

			this.activityRef = new WeakReference<Activity>(activity);
		}
	}

	protected Activity getActivity() {
		return activityRef != null && activityRef.get() != null ? activityRef.get() : null;
	}

	public boolean getAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean getPromptOnFail() {
		return promptOnFail;
	}

	public void setPromptOnFail(boolean promptOnFail) {
		this.promptOnFail = promptOnFail;
	}

	public abstract void login();

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public boolean isSsoSupported() {
		return false;
	}
}
