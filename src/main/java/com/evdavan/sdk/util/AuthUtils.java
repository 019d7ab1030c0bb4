package com.evdavan.sdk.util;

/**
 * Login state shared between screens: the terms checkbox and the Weibo SDK registration.
 */
public class AuthUtils {

	private static boolean protocolChecked;
	private static boolean weiboSdkInitialized;

	public static void setProtocolChecked(boolean checked) {
		protocolChecked = checked;
	}

	public static void setWeiboSdkInitialized(boolean initialized) {
		weiboSdkInitialized = initialized;
	}

	public static boolean isWeiboSdkInitialized() {
		return weiboSdkInitialized;
	}
}
