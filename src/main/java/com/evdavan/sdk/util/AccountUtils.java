package com.evdavan.sdk.util;

public class AccountUtils {

	/**
	 * The passport password, encrypted with the key that the passport's login data hands out.
	 */
	public static String encryptPassword(String password, String passwordKey) {
		return CryptoUtil.encode(CryptoUtil.encrypt(password, passwordKey));
	}
}
