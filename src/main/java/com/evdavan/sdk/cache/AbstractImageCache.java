/*
 * Two-level bitmap cache. A static map of named in-memory LruCache instances sits in front of
 * per-name DiskLruCache stores held in the inherited diskCaches map, and both are keyed by
 * buildKey(cacheName, imageUrl). Reads go through getEntry or getScaledEntry, which try memory
 * first and, on a miss, decode the JPEG stored on disk, sampled toward a requested or default
 * size. A disk hit is returned without being put back into memory. Writes through putEntry go to
 * memory and, only if that succeeds, to disk with a write-time timestamp. For a cache name with no
 * registered cache, the get methods return null and the put methods return false.
 */
package com.evdavan.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.jakewharton.disklrucache.DiskLruCache;
import com.evdavan.sdk.util.BitmapUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractImageCache extends BaseCache<CacheEntry> {
	
	/**
	 * Both locks are static, so every instance of every subclass serializes memory access on one
	 * monitor and disk access on another.
	 */
	protected static byte[] memoryLock = new byte[1];
	protected static byte[] diskLock = new byte[1];
	/**
	 * Keyed by cache name: the subclasses register "image" and "head". The map is static, so all
	 * instances share it.
	 */
	protected static Map<String, LruCache<String, CacheEntry>> memoryCaches = new HashMap<String, LruCache<String, CacheEntry>>();
	
	protected AbstractImageCache(Context context) {
		super(context);
	}
	
	public CacheEntry loadFromDisk(String cacheName, String imageUrl) {
		// Uses the subclass default for both dimensions, for example 480 by 480 in GameImageCache.
		return decodeFromDisk(cacheName, imageUrl, getDefaultSize(), getDefaultSize());
	}
	
	/**
	 * Returns null when no disk cache is registered for the name, on a key miss, when decoding
	 * yields no bitmap, or on an IOException. Otherwise the entry carries the decoded bitmap and
	 * the stored write time.
	 */
	public CacheEntry decodeFromDisk(String cacheName, String imageUrl, int reqWidth, int reqHeight) {
		synchronized (diskLock) {
			if (diskCaches.get(cacheName) == null) {
				return null;
			}
			
			CacheEntry cacheEntry = null;

			String key = buildKey(cacheName, imageUrl);
			DiskLruCache.Snapshot snapshot = null;
			InputStream in = null;
			try {
				snapshot = diskCaches.get(cacheName).get(key);
				if (snapshot == null) {
					return cacheEntry;
				}
				
				in = snapshot.getInputStream(0);
				// Value 1 holds the System.currentTimeMillis() string that writeBitmap stored next
				// to the image at value 0.
				String timeStamp = snapshot.getString(1);
				if (in != null) {
					// Non-positive sizes fall back to the default, so getScaledEntry(name, url, 0,
					// 0) decodes toward the same target as loadFromDisk.
					final Bitmap bitmap = BitmapUtils.decodeSampled(in,
							reqWidth > 0 ? reqWidth : getDefaultSize(),
							reqHeight > 0 ? reqHeight : getDefaultSize());
					if (bitmap != null) {
						cacheEntry = new CacheEntry();
						cacheEntry.setBitmap(bitmap);
						cacheEntry.setCacheTime(Long.parseLong(timeStamp));
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing in finally releases the stream and snapshot on every exit path,
				// including the early return on a miss.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (snapshot != null) {
					snapshot.close();
				}
			}
			return cacheEntry;
		}
	}

	public CacheEntry getFromMemory(String cacheName, String imageUrl) {
		String key = buildKey(cacheName, imageUrl);
		// An empty key is a miss, returned before any lock is taken.
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		
		CacheEntry cacheEntry = null;
		synchronized (memoryLock) {
			if (memoryCaches.get(cacheName) == null) {
				return null;
			}
			cacheEntry = memoryCaches.get(cacheName).get(key);
			if(cacheEntry != null){
				// A missing or recycled bitmap counts as a miss, but the stale entry stays in the
				// LruCache.
				if(cacheEntry.getBitmap() == null || cacheEntry.getBitmap().isRecycled()){
					cacheEntry = null;
				}
			}
		}
		return cacheEntry;
	}

	public CacheEntry getEntry(String cacheName, String imageUrl) {
		String key = buildKey(cacheName, imageUrl);
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		
		CacheEntry cacheEntry = getFromMemory(cacheName, imageUrl);
		if (cacheEntry == null) {
			// Java monitors are reentrant, so holding diskLock while loadFromDisk locks it again
			// does not deadlock.
			synchronized (diskLock) {
				cacheEntry = loadFromDisk(cacheName, imageUrl);
			}
		}

		return cacheEntry;
	}

	public CacheEntry getScaledEntry(String cacheName, String imageUrl, int reqWidth, int reqHeight) {
		String key = buildKey(cacheName, imageUrl);
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		
		CacheEntry cacheEntry = getFromMemory(cacheName, imageUrl);
		if (cacheEntry == null) {
			synchronized (diskLock) {
				// The requested size applies only on a memory miss. A memory hit comes back at
				// whatever size it was cached.
				cacheEntry = decodeFromDisk(cacheName, imageUrl, reqWidth,reqHeight);
			}
		}

		return cacheEntry;
	}
	
	public boolean putToMemory(String cacheName, String imageUrl, CacheEntry cacheEntry) {
		String key = buildKey(cacheName, imageUrl);
		// Rejects empty keys and entries without a live bitmap, so getFromMemory never stores
		// something it would treat as a miss.
		if (TextUtils.isEmpty(key) ||cacheEntry == null || cacheEntry.getBitmap() == null
				|| cacheEntry.getBitmap().isRecycled()) {
			return false;
		}

		synchronized (memoryLock) {
			if (memoryCaches.get(cacheName) == null) {
				return false;
			}
			
			memoryCaches.get(cacheName).put(key, cacheEntry);
		}
		return true;
	}

	public boolean putToDisk(String cacheName, String imageUrl, CacheEntry cacheEntry) {
		String key = null;
		DiskLruCache.Editor editor = null;

		synchronized (diskLock) {
			if (diskCaches.get(cacheName) == null) {
				return false;
			}
			
			try {
				key = buildKey(cacheName, imageUrl);
				if (TextUtils.isEmpty(key) || cacheEntry == null || cacheEntry.getBitmap() == null
						|| cacheEntry.getBitmap().isRecycled()) {
					return false;
				}

				// DiskLruCache.edit returns null while another edit of the same key is open, which
				// makes this call return false without writing.
				editor = diskCaches.get(cacheName).edit(key);
				if (editor != null) {
					// The edit is committed only after compress succeeded. A failed compress
					// aborts the edit, so no partial entry becomes readable.
					if (writeBitmap(cacheEntry.getBitmap(), editor)) {
						diskCaches.get(cacheName).flush();
						editor.commit();
						return true;
					} else {
						editor.abort();
					}
				}
				
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				if (editor != null) {
					try {
						editor.abort();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			return false;
		}
	}

	protected boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0), 1024);
			// decodeFromDisk reads this timestamp back with Long.parseLong.
			editor.set(1, "" + System.currentTimeMillis());
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			if (out != null) {
				// Closing in finally flushes the 1024-byte buffer before putToDisk commits the
				// edit.
				out.close();
			}
		}
	}

	public boolean putEntry(String cacheName, String key, CacheEntry value) {
		boolean isSuccess = false;
		String buildKey = buildKey(cacheName, key);
		if (TextUtils.isEmpty(buildKey) || value == null || value.getBitmap() == null
				|| value.getBitmap().isRecycled()) {
			return isSuccess;
		}

		// Disk is written only when the memory put succeeds. true means both stores accepted the
		// entry.
		if (putToMemory(cacheName, key, value)) {
			isSuccess = putToDisk(cacheName, key, value);
		}
		return isSuccess;
	}
	
	public String getFilePath(String cacheName, String key) {
		String filePath = null;
		if (existsOnDisk(cacheName, key)) {
			// DiskLruCache names the file for value index 0 of a key as the key plus ".0", so this
			// points at the stored JPEG. The subclass directories end in "/", so plain
			// concatenation forms a valid path.
			filePath = getDirectory() + buildKey(cacheName, key) + ".0";
		}
		return filePath;
	}
	
	/**
	 * Target width and height passed to BitmapUtils.decodeSampled when no positive size is
	 * requested.
	 */
	public abstract int getDefaultSize();
	
}
