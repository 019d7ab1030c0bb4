package com.evdavan.sdk.util;

import android.app.Activity;
import android.content.Context;

public class ActivityUtil {

	/**
	 * An activity that is finishing or destroyed is not valid; any other context is.
	 */
	public static boolean isActivityValid(Context context) {
		if (context == null) {
			return false;
		}
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			return !activity.isFinishing() && !activity.isDestroyed();
		}
		return true;
	}
}
