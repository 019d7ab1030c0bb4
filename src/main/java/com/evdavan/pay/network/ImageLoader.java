/*
 * Loads images from URLs into ImageViews through one shared instance. load shows a placeholder and
 * can serve a bitmap from the disk cache. Otherwise it records the URL as in flight and starts a
 * LoadTask, which downloads and decodes on a pool thread and can store the bitmap in the cache.
 * Back on the main thread the task shows the bitmap or an error image, clears the URL and runs the
 * callback. init must run before load, because load and the task use the cache and context it
 * sets.
 */
package com.evdavan.pay.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evdavan.pay.cache.BitmapCache;
import com.evdavan.sdk.cache.CacheEntry;
import com.evdavan.sdk.util.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class ImageLoader {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ImageLoader instance;
    private Context context;

    public interface LoadCallback {
        void onLoaded();
    }
    /**
     * URLs that have a task in flight. load adds them; onPostExecute removes them, and so does
     * start when the pool rejects the task.
     */
    private final Set<String> loadingUrls = new HashSet<>(20);
    private BitmapCache cache;

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context so the singleton does not hold an Activity. The cache is built
     * only on the first call, but cache.init runs on every call.
     */
    public ImageLoader init(Context context) {
        this.context = context.getApplicationContext();
        if (cache == null) {
            cache = new BitmapCache(context);
        }
        cache.init(context);
        return this;
    }

    public void load(ImageView imageView, String url, boolean diskCache, LoadCallback loadCallback) {
        load(imageView, url, diskCache, -1, -1, loadCallback);
    }

    public void load(ImageView imageView, String url, boolean diskCache, int loadingResId, int errorResId, LoadCallback loadCallback) {
        // -1 means no placeholder. The bitmap is then cleared so the view does not keep showing an
        // earlier image while this one loads.
        if (loadingResId != -1) {
            imageView.setImageResource(loadingResId);
        } else {
            imageView.setImageBitmap(null);
        }
        // An empty URL only logs a warning; the callback is not called.
        if (TextUtils.isEmpty(url)) {
            Logger.logWarn("ImageLoader", "load: url is null");
            return;
        }
        if (diskCache) {
            // The cache is read only when diskCache is true. On a hit the bitmap is shown at once
            // and the method returns without calling the callback.
            CacheEntry ce = cache.getEntry("pay", url);
            if (ce != null) {
                imageView.setImageBitmap(ce.getBitmap());
                return;
            }
        }
        // If the same URL is already loading, no second task starts. This view stays on its
        // placeholder and its callback is not called.
        if (loadingUrls.contains(url)) {
            return;
        } else {
            loadingUrls.add(url);
        }

        new LoadTask(imageView, url, diskCache, errorResId, loadCallback).start();
    }

    private class LoadTask extends InnerAsyncTask<Integer, Void, Bitmap> {
        private final ImageView imageView;
        private final String url;
        private final boolean diskCache;
        private final LoadCallback callback;
        private int errorResId = -1;

        public LoadTask(ImageView imageView, String url, boolean diskCache, int errorResId, LoadCallback callback) {
            this.imageView = imageView;
            this.url = url;
            this.diskCache = diskCache;
            this.errorResId = errorResId;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            Bitmap bitmap = null;
            try {
                // Runs on a pool thread. The bytes are decoded, and the entry is stored only when
                // diskCache is true, so a load with diskCache false never fills the cache.
                byte[] bytes = new PayRequest(context).download(url);
                if (bytes != null && bytes.length != 0) {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    CacheEntry ce = new CacheEntry();
                    ce.setBitmap(bitmap);
                    ce.setCacheTime(System.currentTimeMillis());
                    if (diskCache) {
                        cache.putEntry("pay", url, ce);
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and leads to a null result, which makes onPostExecute show
                // the error image.
                Logger.logWarn("ImageLoader", "doInBackground: " + e);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Clearing the URL first lets a later load of the same URL start a new download.
            loadingUrls.remove(url);
            if (result != null) {
                imageView.setImageBitmap(result);
            } else if (errorResId != -1) {
                imageView.setImageResource(errorResId);
            }
            if (callback != null) {
                callback.onLoaded();
            }
        }

        public void start() {
            // The parallel pool is used instead of the serial default of execute, so several
            // images download at once.
            try {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                // A rejected task never reaches onPostExecute, so the URL is cleared here;
                // otherwise every later load of this URL would be skipped.
                loadingUrls.remove(url);
                Logger.logWarn("ImageLoader", "start: " + e);
            }
        }

    }
}
