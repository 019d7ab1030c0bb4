package com.evdavan.sdk.util;

import android.os.SystemClock;

/**
 * Tells a second click within 500 ms of the last accepted one.
 */
public class ClickChecker {

	private static final long MIN_INTERVAL = 500;
	private static long lastClickTime;

	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
}
