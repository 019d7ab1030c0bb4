/*
 * Keeps one process-wide pair of image caches, one for head images and one for large images. The
 * first getInstance call builds the pair and runs init on each; later calls return the same pair.
 */
package com.evdavan.sdk.cache;

import android.content.Context;

/**
 * The image caches of the SDK: head images and large (chat) images.
 */
public class CacheManager {

	/** Memory limits in bytes. */
	public static final int HEAD_CACHE_SIZE = 2 * 1024 * 1024;
	public static final int GAME_CACHE_SIZE = 8 * 1024 * 1024;

	public enum CacheType {
		TYPE_HEAD, TYPE_LARGE_IMAGE
	}

	private static CacheManager instance;

	private final AbstractImageCache headCache;
	private final AbstractImageCache imageCache;

	private CacheManager(Context context) {
		headCache = new HeadImageCache(context);
		headCache.init(context);
		imageCache = new GameImageCache(context);
		imageCache.init(context);
	}

	/**
	 * Synchronized so two first calls cannot build two managers; the context of any later call is
	 * ignored.
	 */
	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		return instance;
	}

	public AbstractImageCache getCache(CacheType type) {
		// Any value other than TYPE_HEAD, null included, returns the large-image cache.
		return type == CacheType.TYPE_HEAD ? headCache : imageCache;
	}
}
