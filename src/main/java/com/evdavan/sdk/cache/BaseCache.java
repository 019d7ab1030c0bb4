package com.evdavan.sdk.cache;

import android.content.Context;
import android.text.TextUtils;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the caches: the disk caches of every subclass, registered by cache name, and the keys of
 * their entries.
 */
public abstract class BaseCache<T> {

	protected static Map<String, DiskLruCache> diskCaches = new HashMap<String, DiskLruCache>();

	protected Context context;
	private boolean initialized;

	protected BaseCache(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Creates the caches on the first call; later calls find them in place.
	 */
	public synchronized void init(Context context) {
		if (!initialized) {
			initialized = true;
			initCaches();
		}
	}

	/**
	 * The disk key of an entry: the MD5 hex of the cache name and the key, or null for an empty key.
	 */
	protected String buildKey(String cacheName, String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest((cacheName + key).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean existsOnDisk(String cacheName, String key) {
		DiskLruCache cache = diskCaches.get(cacheName);
		String diskKey = buildKey(cacheName, key);
		if (cache == null || diskKey == null) {
			return false;
		}
		try {
			DiskLruCache.Snapshot snapshot = cache.get(diskKey);
			if (snapshot != null) {
				snapshot.close();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	protected abstract void initCaches();

	/**
	 * The directory of the disk cache, ending with a slash.
	 */
	public abstract String getDirectory();
}
