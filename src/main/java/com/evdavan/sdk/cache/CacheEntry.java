package com.evdavan.sdk.cache;

import android.graphics.Bitmap;

/**
 * A cached bitmap and the time it was cached, in milliseconds.
 */
public class CacheEntry {

	private Bitmap bitmap;
	private long cacheTime;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public long getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}
}
