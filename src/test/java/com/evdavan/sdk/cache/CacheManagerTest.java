/*
 * Checks that the head-picture image cache keeps an entry in memory under its exact URL and also
 * writes it to a file that decodes back with a cache time. The CacheManager singleton is cleared
 * through reflection before and after, so the test gets a manager built on the Robolectric
 * application and leaves none behind for later tests.
 */
package com.evdavan.sdk.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void aHeadImageIsKeptInMemoryAndOnDiskWithTheTimeItWasStored() {
        ReflectionHelpers.setStaticField(CacheManager.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        AbstractImageCache cache = CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_HEAD);
        String url = "http://127.0.0.1/head/1001.png";
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        CacheEntry entry = new CacheEntry();
        entry.setBitmap(bitmap);

        cache.putEntry("head", url, entry);
        assertSame(entry, cache.getEntry("head", url));
        // The key is the whole URL, so adding a query string makes a different key and the lookup
        // misses.
        assertNull(cache.getEntry("head", url + "?other"));

        String path = cache.getFilePath("head", url);
        assertNotNull(path);
        assertTrue(new File(path).length() > 0);
        // Asks for a 120 by 120 decode of the 240 by 240 bitmap that putEntry wrote; only a
        // non-null bitmap and a positive cache time are checked.
        CacheEntry fromDisk = cache.decodeFromDisk("head", url, 120, 120);
        assertNotNull(fromDisk.getBitmap());
        assertTrue(fromDisk.getCacheTime() > 0);
        ReflectionHelpers.setStaticField(CacheManager.class, "instance", null);
    }
}
