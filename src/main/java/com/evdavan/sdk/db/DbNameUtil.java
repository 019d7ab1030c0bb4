package com.evdavan.sdk.db;

public class DbNameUtil {

	/**
	 * Each user has a message database of their own, e.g. evdavan_chat_1001.db.
	 */
	public static String getDbName(long userId) {
		return "evdavan_chat_" + userId + ".db";
	}
}
