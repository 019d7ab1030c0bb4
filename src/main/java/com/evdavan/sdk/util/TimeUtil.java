/*
 * Formats epoch milliseconds as local date and time text.
 */
package com.evdavan.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/**
	 * Local time as yyyy-MM-dd HH:mm, e.g. 2024-05-01 08:30.
	 */
	public static String formatTime(long timeMillis) {
		// A fresh formatter per call, as SimpleDateFormat instances are not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timeMillis));
	}
}
