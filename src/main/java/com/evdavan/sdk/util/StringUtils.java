/*
 * Collects null-safe string checks, regex extraction with a shared pattern cache, account format
 * checks, and masking of phones and emails for display.
 */
package com.evdavan.sdk.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * The literal text "null" also counts as empty, so values written out from null are treated as
	 * missing.
	 */
	public static boolean isNullOrEmpty(final String str) {
		return str == null || str.length() == 0 || str.equals("null");
	}

	/**
	 * Shared across threads; the key is the pattern, with "true" appended when it was compiled
	 * case-insensitive, so both variants can be cached side by side.
	 */
	private static final ConcurrentHashMap<String, Pattern> patternCache = new ConcurrentHashMap<String, Pattern>();

	/**
	 * 提取子串
	 * 
	 * @param patternStr
	 *            正则表达式
	 * @param oral
	 *            原始字符串
	 * @return 提取字串
	 */
	public static String extractMatch(String patternStr, String oral, boolean ignoreCase) {
		String matched = "";
		if (isNullOrEmpty(oral)) {
			return matched;
		}

		Pattern pattern = null;
		// 有缓存就用缓存起来的
		String cacheKey = ignoreCase ? patternStr + "true" : patternStr;
		if (patternCache.containsKey(cacheKey)) {
			pattern = patternCache.get(cacheKey);
		} else {
			if (ignoreCase) {
				pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
				patternCache.put(patternStr + "true", pattern);
			} else {
				pattern = Pattern.compile(patternStr);
				patternCache.put(patternStr, pattern);
			}
		}

		Matcher matcher = pattern.matcher(oral);
		if (matcher.find()) {
			// Returns capture group 1 when the pattern has any group, otherwise the whole match;
			// no match leaves "". Example: "id=(\\d+)" on "a id=42" gives "42".
			if (matcher.groupCount() > 0) {
				matched = matcher.group(1);
			} else {
				matched = matcher.group();
			}
		}
		return matched;
	}

	public static String extractMatch(String patternStr, String oral) {
		return extractMatch(patternStr, oral, false);
	}

	/**
	 * 判断Email地址是否正确
	 */
	public static boolean isValidEmail(String email) {
		String regex = "^[0-9a-zA-Z._-]+@(([0-9a-zA-Z]+)[.])+[a-z]{2,4}$";
		return Pattern.compile(regex).matcher(email).matches();
	}

	public static boolean isValidAccount(String mark, String account) {
		// Mark "1" checks phone format; any other mark, including null, requires 6 to 16 digits.
		if ("1".equals(mark)) {
			return isPhoneFormat(account);
		} else {
			return isValidPassword(account);
		}
	}

	public static boolean isValidPhone(String phone) {
		// Accepts exactly 11 digits starting with 1, such as "13812345678".
		String regex = "^1\\d{10}$";
		return Pattern.compile(regex).matcher(phone).matches();
	}

	private static boolean isPhoneFormat(String phone) {
		String regex = "^1\\d{10}$";
		return Pattern.compile(regex).matcher(phone).matches();
	}

	private static boolean isValidPassword(String password) {
		return isValidPasswordLength(password) && isDigitsOnly(password);
	}

	private static boolean isValidPasswordLength(String password) {
		return !TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 16;
	}

	public static boolean isDigitsOnly(String value) {
		String regex = "[0-9]*";
		return Pattern.compile(regex).matcher(value).matches();
	}

	/**
	 * 将imgUrl中掺杂的"file://"去掉
	 */
	public static String uriToPath(Uri uri) {
		if (uri == null)
			return null;
		return uri.toString().replaceAll("file://", "");
	}

	public static String maskPhone(String phone) {
		if (StringUtils.isNullOrEmpty(phone)) return "";
		// Strings already holding '*' or shorter than five characters come back unchanged, so
		// masking twice leaves the value as it was.
		if (phone.contains("*") || phone.length() < 5) {
			return phone;
		}
		if (StringUtils.isPhoneFormat(phone)) {
			// Example: "13812345678" becomes "138****5678"; any other string keeps two characters
			// at each end, so "abcdef" becomes "ab****ef".
			phone = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length());
		} else {
			phone = phone.substring(0, 2) + "****" + phone.substring(phone.length() - 2, phone.length());
		}
		return phone;
	}

	public static String maskEmail(String email) {
		if (StringUtils.isNullOrEmpty(email)) {
			return "";
		}
		if (email.contains("*")) {
			return email;
		}
		email = email.trim();
		// Input without '@' is returned trimmed but otherwise unmasked.
		if (email.contains("@")) {
			int end = email.indexOf("@");
			// the domain part starts at the first dot after '@'
			int last = email.indexOf(".", end);
			if (last < 0) {
				last = email.length();
			}
			if (end < 4) {
				email = email.substring(0, end) + "@**" + email.substring(last, email.length());
			} else {
				email = email.substring(0, 3) + "**@**" + email.substring(last, email.length());
			}
		}
		return email;
	}

	public static String maskAccount(String account) {
		// Strings that pass the email pattern are masked as emails, and everything else goes
		// through maskPhone.
		return isValidEmail(account) ? maskEmail(account) : maskPhone(account);
	}
}
