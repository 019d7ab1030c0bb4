/*
 * Registers the "head" cache name. It uses an in-memory LruCache bounded by
 * CacheManager.HEAD_CACHE_SIZE and a DiskLruCache under the images directory's "head/" folder, and
 * decodes toward 120 by default.
 */
package com.evdavan.sdk.cache;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.evdavan.pay.storage.StorageDirs;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class HeadImageCache extends AbstractImageCache {

	protected LruCache<String, CacheEntry> memoryCache;
	protected DiskLruCache diskCache;

	public HeadImageCache(Context context) {
		super(context);
	}
	
	@Override
	protected void initCaches() {
		initMemoryCache();
		initDiskCache();
	}

	private void initMemoryCache() {
		final int cacheSize = CacheManager.HEAD_CACHE_SIZE;

		synchronized (memoryLock) {
			memoryCache = new LruCache<String, CacheEntry>(cacheSize) {
				@Override
				protected int sizeOf(String key, CacheEntry value) {
					return sizeOfEntry(key, value);
				}

				@Override
				protected void entryRemoved(boolean evicted, String key,
						CacheEntry oldValue, CacheEntry newValue) {
					onRemoved(evicted, key, oldValue, newValue);
				}
				
				protected int sizeOfEntry(String key, CacheEntry value) {
					// Byte count plus 4. A 120 by 120 ARGB_8888 bitmap has 480 row bytes, so it
					// weighs 480 * 120 + 4 = 57604.
					return value != null ? value.getBitmap().getRowBytes()
							* value.getBitmap().getHeight() + 4 : 4;
				}

				protected void onRemoved(boolean evicted, String key, CacheEntry oldValue,
						CacheEntry newValue) {
					
				}
			};
		}
		// "head" is the cacheName callers must pass to reach these caches through
		// AbstractImageCache.
		memoryCaches.put("head", memoryCache);
	}

	private void initDiskCache() {
		File dir = new File(getDirectory());
		try {
			// Two values per entry (JPEG and timestamp), capped at 20971520 bytes. If opening
			// fails, a null disk cache is registered and disk reads and writes for "head" fail
			// softly.
			diskCache = DiskLruCache.open(dir, 1, 2, 20971520L);
		} catch (IOException e) {
			e.printStackTrace();
		}
		diskCaches.put("head", diskCache);
	}

	@Override
	public String getDirectory() {
		return StorageDirs.getImagesDir(context) + "head/";
	}

	@Override
	public int getDefaultSize() {
		return 120;
	}

}
