/*
 * Wraps android.util.Log so that every call is dropped unless logging has been switched on through
 * setEnabled; the flag starts off and is global to the process.
 */
package com.evdavan.sdk.util;

import android.util.Log;

public class Logger {

	private static boolean enabled = false;

	/**
	 * The one-argument form always logs under the fixed tag "test".
	 */
	public static void logDebug(String msg) {
		if (enabled) {
			Log.d("test", msg);
		}
	}

	public static void logVerbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void logInfo(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void logWarn(String tag, String msg) {
		if (enabled) {
			Log.w(tag, msg);
		}
	}

	public static void logWarn(String tag, String msg, Throwable t) {
		if (enabled) {
			Log.w(tag, msg, t);
		}
	}

	public static void logError(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void logError(String tag, String msg, Throwable t) {
		if (enabled) {
			Log.e(tag, msg, t);
		}
	}

	public static void setEnabled(boolean enableLog) {
		enabled = enableLog;
	}
	
	public static boolean isEnabled() {
	    return enabled;
	}
}
