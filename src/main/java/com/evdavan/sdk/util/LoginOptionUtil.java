/*
 * Converts login types between a list and comma-separated text, and from a list to an int array.
 */
package com.evdavan.sdk.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Login types stored as comma-separated numbers, e.g. "0,1,13".
 */
public class LoginOptionUtil {

	public static String serialize(List<?> loginOptions) {
		return TextUtils.join(",", loginOptions);
	}

	public static List<Integer> parse(String text) {
		List<Integer> options = new ArrayList<Integer>();
		// Blank items are skipped, so "0,,1 " gives [0, 1]; a non-numeric item throws
		// NumberFormatException.
		for (String item : text.split(",")) {
			item = item.trim();
			if (item.length() > 0) {
				options.add(Integer.valueOf(item));
			}
		}
		return options;
	}

	public static int[] toIntArray(List<Integer> options) {
		int[] result = new int[options.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = options.get(i);
		}
		return result;
	}
}
