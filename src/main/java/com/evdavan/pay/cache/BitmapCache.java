/*
 * An image cache with two layers for the pay module, registered under the key "pay" in the
 * superclass's memory and disk cache maps. The memory layer is an LruCache sized by bitmap bytes,
 * and the disk layer is a DiskLruCache in the images directory's pay folder. Each disk entry has
 * two slots: the PNG data and the time it was written.
 */
package com.evdavan.pay.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.evdavan.pay.storage.StorageDirs;
import com.evdavan.sdk.cache.AbstractImageCache;
import com.evdavan.sdk.cache.CacheEntry;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapCache extends AbstractImageCache {

    protected LruCache<String, CacheEntry> memoryCache;
    protected DiskLruCache diskCache;

    public BitmapCache(Context context) {
        super(context);
    }

    @Override
    public int getDefaultSize() {
        return 480;
    }

    @Override
    protected void initCaches() {
        initMemoryCache();
        initDiskCache();
    }

    /**
     * getMemoryClass gives the app's heap limit in megabytes, and an eighth of it in bytes is the
     * limit. For example, a class of 64 gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes.
     */
    private void initMemoryCache() {
        synchronized (memoryLock) {
            ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
            int memClass = am.getMemoryClass();
            final int maxSize = 1024 * 1024 * memClass / 8;
            memoryCache = new LruCache<String, CacheEntry>(maxSize) {
                @Override
                protected void entryRemoved(boolean evicted, String key,
                                            CacheEntry oldValue, CacheEntry newValue) {
                    onEntryRemoved(evicted, key, oldValue, newValue);
                }

                @Override
                protected int sizeOf(String key, CacheEntry value) {
                    return entrySize(key, value);
                }

                // Counts 4 bytes for the key, plus the bitmap's row bytes times its height. For
                // example, a 480x480 ARGB_8888 bitmap has 1920-byte rows, giving 1920 * 480 + 4 =
                // 921,604.
                protected int entrySize(String key, CacheEntry entry) {
                    int size = 4;
                    if (entry != null) {
                        size += entry.getBitmap().getRowBytes() * entry.getBitmap().getHeight();
                    }
                    return size;
                }

                protected void onEntryRemoved(boolean evicted, String key,
                                              CacheEntry oldValue, CacheEntry newValue) {
                }
            };
        }
        // The put happens outside the lock, after the cache has been built.
        memoryCaches.put("pay", memoryCache);
    }

    private void initDiskCache() {
        File dir = new File(getDirectory());
        try {
            // App version 1, two values per entry (image and timestamp), 20 MB total. If opening
            // throws, the trace is printed and diskCache stays null, and that null is what gets
            // registered.
            diskCache = DiskLruCache.open(dir, 1, 2, 1024 * 1024 * 20);
        } catch (IOException e) {
            e.printStackTrace();
        }
        diskCaches.put("pay", diskCache);
    }

    /**
     * Writes the bitmap as PNG into the first slot of the entry.
     */
    @Override
    protected boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor cache) throws IOException {
            OutputStream os = null;
        try {
            os = new BufferedOutputStream(cache.newOutputStream(0), 1024);
            // second slot holds the time of writing
            cache.set(1, System.currentTimeMillis() + "");
            // The 100 is only a quality hint, since PNG is lossless. The return value is
            // compress's own success flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            // Closes the stream even when compress or set throws, so the editor slot is not left
            // open.
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public String getDirectory() {
        // The path forms a pay subfolder only if getImagesDir ends with a separator, since the two
        // are joined as plain strings.
        return StorageDirs.getImagesDir(context) + "pay/";
    }
}
