/*
 * Loads, caches and shows the forum's message images and user head images, and saves images to
 * disk. Message bitmaps go into the large-image cache under the key message id plus a thumbnail
 * flag. Message 42 uses "42true" for its thumbnail and "42false" for its original. Head bitmaps go
 * into the head cache, keyed by URL. Cache misses start background work: a network request for
 * message images, and a LoadHeadTask for heads. pendingHeadUrls stops the same head URL from being
 * fetched twice at once. Every cache, file and toast call uses the application context kept by the
 * singleton.
 */
package com.evdavan.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.pay.storage.StorageDirs;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.cache.CacheEntry;
import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.BitmapUtils;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StreamUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

/**
 * 论坛中图片的缓存
 *
 */
public class ImageCacheManager {

    private static final String TAG = ImageCacheManager.class.getSimpleName();

    private Context context;

    private static ImageCacheManager instance;

    /**
     * Head URLs that have a LoadHeadTask in flight. A URL is added before its task starts and
     * removed when the task finishes, is cancelled or is rejected by the pool.
     */
    private Set<String> pendingHeadUrls = new HashSet<String>(20);

    private void updateContext(Context context) {
        // Keeps the application context, not the caller's, so the long-lived singleton does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Each call replaces the stored context, so the most recent caller's application context is
     * the one used.
     */
    public static synchronized ImageCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        instance.updateContext(context);
        return instance;
    }

    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * 缓存临时图片文件
     *
     */
    public void cacheImageFile(String tempPath, Message msg) {
        InputStream in = null;

        java.io.ByteArrayOutputStream out = null;

        // Reads the whole temp file into memory, then decodes it and caches it under the thumbnail
        // key. The check below looks at that same key, so a message is cached from a temp file at
        // most once.
        try {
            // 查看原图是否已经有缓存
            String originFilePath = CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                    .getFilePath("image", String.valueOf(msg.getMessageId()) + "true");
            // 如果已有原图缓存或者原图的地址为空的话，就不用进行重复性的缓存了
            if (TextUtils.isEmpty(originFilePath) && !TextUtils.isEmpty(tempPath)) {
                // 读取文件，并缓存
                in = new FileInputStream(new File(tempPath));
                out = new java.io.ByteArrayOutputStream();
                int c;
                while ( (c = in.read()) != -1) {
                    out.write(c);
                }
                // decodeBitmap skips caching when the file was empty, since an empty buffer gives
                // no bitmap.
                byte[] buffer = out.toByteArray();
                decodeBitmap(buffer, msg, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将原图copy为临时原图
     *
     */
    public String copyImageFile(String tempPath) {
        String localPath = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            // The timestamp gives each copy its own name. If a file with that name already exists,
            // createNewFile returns false and the method returns null.
            File file = new File(StorageDirs.getTempImageDir(context)
                    + System.currentTimeMillis() + ".jpg");
            if (file.createNewFile()) {
                if ( !TextUtils.isEmpty(tempPath)) {
                    in = new FileInputStream(new File(tempPath));
                    fos = new FileOutputStream(file);
                    byte[] data = new byte[1024];

                    int len;
                    while ( (len = in.read(data)) != -1) {
                        fos.write(data, 0, len);
                    }
                    fos.flush();
                    // localPath is set only after a full copy. It stays null when tempPath is
                    // empty or any step throws.
                    localPath = file.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return localPath;
    }

    public void deleteFile(String path) {
        if ( !TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                // The result of delete is not checked, so a failed delete is silent.
                file.delete();
            }
        }
    }

    public void showImage(ImageView imageView, Message msg) {
        // Shows the original image, not the thumbnail, and downloads it on a cache miss.
        showImageInternal(imageView, msg, true, false, false);
    }

    public void showImage(ImageView imageView, Message msg, boolean asyncMode,
            boolean isCommingImage) {
        // Always shows the thumbnail. asyncMode decides whether a cache miss starts a download.
        showImageInternal(imageView, msg, asyncMode, true, isCommingImage);
    }

    private void showImageInternal(ImageView ivwImage, Message msg,
            boolean asyncMode, boolean readThumbnail, boolean isCommingImage) {
        if (msg != null) {
            int requestWidth = 0;
            if (readThumbnail) {
                // Thumbnails are asked for at 120 dp, converted to pixels. The original is asked
                // for with 0 by 0.
                requestWidth = ActivityThemeUtils.dpToPx(context, 120);
            }
            CacheEntry entry = CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                    .getScaledEntry("image", msg.getMessageId() + "" + readThumbnail,
                            requestWidth, requestWidth);
            if (entry != null) {
                applyBitmap(entry.getBitmap(), readThumbnail, ivwImage,
                        isCommingImage);
            } else {
                if ( !readThumbnail) {
                    CacheEntry entry2 = CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                            .getEntry("image", msg.getMessageId() + "" + !readThumbnail);
                    if (entry2 != null) {
                        applyBitmap(entry2.getBitmap(), readThumbnail,
                                ivwImage, isCommingImage);
                    }
                } else {
                    // With no cached thumbnail, a placeholder drawable is shown. It depends on
                    // whether the message came in or went out.
                    if (isCommingImage) {
                        ivwImage.setImageResource(CommonHelper.getDrawableId(context, "lib_image_message_other_to_me_background"));
                    } else {
                        ivwImage.setImageResource(CommonHelper.getDrawableId(context, "lib_image_message_me_to_other_background"));
                    }
                }
                // The cache lookup runs even without async mode. On a miss the view keeps its
                // placeholder and nothing is fetched.
                if (asyncMode) {
                    loadImageAsync(ivwImage, msg, readThumbnail,
                            isCommingImage);
                }
            }
        }
    }

    public interface ResultListener {
        void onResult(int resultCode);
    }

    /**
     * Sends a request through RequestExecutor that downloads the message image for the current
     * account. On success the bytes are decoded, cached under the same key that showImageInternal
     * reads, and put into the captured view.
     */
    private void loadImageAsync(final ImageView ivwImage, final Message msg,
            final boolean readThumbnail, final boolean isCommingImage) {
        NetworkRequest.Builder networkRequest = new NetworkRequest.Builder();
        networkRequest.setNetworkInterface(new RequestExecutor.NetworkInterface() {

            @Override
            public NetworkResult onExecuteEvdavanNetworkInterface() {
                return new ThemeApi(context).downloadMessageImage(
                        CorePlatform.getInstance().getAccount(context), msg,
                        readThumbnail);
            }

        }).setCallback(new RequestExecutor.EmptyCallback() {

            @Override
            public void onSuccess(NetworkResult networkResult) {
                super.onSuccess(networkResult);
                byte[] bAvatarData = (byte[]) networkResult.getData();
                Bitmap bm = decodeBitmap(bAvatarData, msg, readThumbnail);
                // Nothing is applied when decoding gives no bitmap.
                if (ivwImage != null && bm != null) {
                    applyBitmap(bm, readThumbnail, ivwImage,
                            isCommingImage);
                }
            }
        });
        RequestExecutor.getInstance().execute(context,
                networkRequest.build());
    }

    private void applyBitmap(Bitmap bm, boolean readThumbnail,
            ImageView ivwImage, boolean isCommingImage) {
        // Thumbnails are wrapped by createMessageBitmap, which is given the incoming or outgoing
        // flag. Originals are shown as decoded.
        if (readThumbnail) {
            ivwImage.setImageBitmap(BitmapUtils.createMessageBitmap(
                    context, bm, isCommingImage));
        } else {
            ivwImage.setImageBitmap(bm);
        }
    }

    private Bitmap decodeBitmap(byte[] bAvatarData, Message msg,
            boolean readThumbnail) {
        Bitmap bm = null;
        // Null or empty data returns null and stores nothing in the cache.
        if (null != bAvatarData && 0 != bAvatarData.length) {
            bm = BitmapFactory.decodeByteArray(bAvatarData, 0,
                    bAvatarData.length);
            cacheBitmap(msg, readThumbnail, bm);
        }
        return bm;
    }

    private void cacheBitmap(Message msg, boolean readThumbnail, Bitmap bm) {
        CacheEntry entry = new CacheEntry();
        entry.setBitmap(bm);
        // The cache time is stored with each entry, as the head cache does for its freshness
        // check.
        entry.setCacheTime(System.currentTimeMillis());
        // cache
        CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                .putEntry("image", msg.getMessageId() + "" + readThumbnail, entry);
    }

    /**
     * 缓存图片的缩略图
     */
    public void cacheThumbnail(Message msg, String filePath) {
        // Uses the same 120 dp size as showImageInternal, so the cached thumbnail matches what the
        // thumbnail lookup asks for.
        int requestWidth = ActivityThemeUtils.dpToPx(context, 120);

        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(filePath, requestWidth, requestWidth);
        cacheBitmap(msg, true, bitmap);
    }

    public void showHeadImage(ImageView ivwHead, String headUrl) {
        showHeadImage(ivwHead, headUrl, true);
    }

    public void showHeadImage(ImageView ivwHead, String headUrl,
            boolean asyncMode) {
        // Any cached head is used, however old. An empty URL or a missing entry clears the view.
        if ( !TextUtils.isEmpty(headUrl) && ivwHead != null) {
            CacheEntry entry = CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_HEAD)
                    .getEntry("head", headUrl);
            if (entry != null) {
                Bitmap bitmap = BitmapUtils.createHeadBitmap(context,
                        entry.getBitmap());
                ivwHead.setImageBitmap(bitmap);
            } else {
                ivwHead.setImageBitmap(null);
                // Only one task per URL is started while a download is pending. A second view
                // asking for the same URL stays blank until it is shown again.
                if (asyncMode && !pendingHeadUrls.contains(headUrl)) {
                    pendingHeadUrls.add(headUrl);
                    new LoadHeadTask(ivwHead, headUrl).start();
                }
            }
        } else {
            if (ivwHead != null) {
                ivwHead.setImageBitmap(null);
            }
        }
    }

    /**
     * Unlike showHeadImage, the view is not cleared on a miss. The task is built with the account
     * flag, so its result goes to the account observers and not to this view.
     */
    public void loadHeadImage(ImageView ivwHead, String headUrl) {
        if ( !TextUtils.isEmpty(headUrl) && ivwHead != null) {
            CacheEntry entry = CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_HEAD)
                    .getEntry("head", headUrl);
            if (entry != null) {
                Bitmap bitmap = BitmapUtils.createHeadBitmap(context,
                        entry.getBitmap());
                ivwHead.setImageBitmap(bitmap);
            } else {
                if ( !pendingHeadUrls.contains(headUrl)) {
                    pendingHeadUrls.add(headUrl);
                    new LoadHeadTask(true, headUrl).start();
                }
            }
        }
    }

    /**
     * 显示用户Head，有缓存机制
     *
     */
    public void showHeadImage(ImageView ivwHead, String headUrl,
            BaseAdapter adapter) {
        if ( !TextUtils.isEmpty(headUrl) && ivwHead != null) {
            CacheEntry entry = CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_HEAD)
                    .getEntry("head", headUrl);
            long now = System.currentTimeMillis();
            // Entries older than seven days (604,800,000 ms, worked out in long arithmetic) count
            // as missing and are fetched again. When the download finishes, the adapter is
            // refreshed so its rows rebind.
            if (entry != null && now - entry.getCacheTime() <= 7L * 24 * 60 * 60 * 1000) {
                Bitmap bitmap = BitmapUtils.createHeadBitmap(context,
                        entry.getBitmap());
                ivwHead.setImageBitmap(bitmap);
            } else {
                ivwHead.setImageBitmap(null);
                if ( !pendingHeadUrls.contains(headUrl)) {
                    pendingHeadUrls.add(headUrl);
                    new LoadHeadTask(ivwHead, headUrl, adapter)
                            .start();
                }
            }
        } else {
            if (ivwHead != null) {
                ivwHead.setImageBitmap(null);
            }
        }
    }

    /**
     * 保存原图，需要原图已经在缓存中
     */
    public void saveImage(final Message msg, final String path) {
        // The original must already be cached under the "false" key. If it is not, nothing runs
        // and no toast is shown.
        final String cachedPath = CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                .getFilePath("image", msg.getMessageId() + "false");
        if ( !TextUtils.isEmpty(cachedPath) && !TextUtils.isEmpty(path)) {
            new InnerAsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    File file = new File(cachedPath);
                    // path is a prefix joined straight to the timestamp, so it has to end with a
                    // separator to name a file inside a directory.
                    File newFile = new File(path
                            + System.currentTimeMillis() + ".jpg");
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = new FileInputStream(file);
                        if ( !newFile.exists()) {
                            newFile.createNewFile();
                        }
                        os = new FileOutputStream(newFile);

                        StreamUtil.copy(is, os);
                        // 1 and 0 are the success and failure codes that onSaveResult turns into
                        // toasts. Only IOException is caught here.
                        return 1;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return 0;
                    } finally {
                        try {
                            if (os != null) {
                                os.close();
                            }
                            if (is != null) {
                                is.close();

                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };

                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    onSaveResult(result, path);
                };

            }.execute();
        }
    }

    /**
     * Downloads one head image on a background thread and stores it in the head cache with a
     * timestamp. Which constructor is used decides who is told once the download finishes.
     */
    private class LoadHeadTask extends InnerAsyncTask<Integer, String, Bitmap> {

        private ImageView imageView;

        private BaseAdapter adapter;

        private String url;

        private boolean isManagerAvatar;

        public LoadHeadTask(ImageView imageView, String url) {
            this.imageView = imageView;
            this.url = url;
        }

        public LoadHeadTask(boolean isManagerAvatar, String url) {
            this.isManagerAvatar = isManagerAvatar;
            this.url = url;
        }

        public LoadHeadTask(ImageView imageView, String url, BaseAdapter adapter) {
            this.imageView = imageView;
            this.url = url;
            this.adapter = adapter;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Runs off the main thread. The decoded bitmap is cached before onPostExecute runs, so
            // an adapter refresh finds it in the cache.
            byte[] bData = new ThemeApi(context).downloadImageData(url);
            Bitmap bitmap = null;
            if (bData != null && bData.length != 0) {
                bitmap = BitmapFactory.decodeByteArray(bData, 0,
                        bData.length);
                CacheEntry entry = new CacheEntry();
                entry.setBitmap(bitmap);
                entry.setCacheTime(System.currentTimeMillis());
                CacheManager.getInstance(context).getCache(CacheManager.CacheType.TYPE_HEAD)
                        .putEntry("head", url, entry);
            }
            return bitmap;
        }

        // API 11 及以上使用线程池并行执行
        public void start() {
            // Tasks started through execute elsewhere are not put on this pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    executeOnExecutor(THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException e) {
                    // Frees the URL when the pool is full, so a later call can try again.
                    pendingHeadUrls.remove(url);
                }
            } else {
                execute();
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            // Frees the URL when the task is cancelled, so the head is not blocked forever.
            pendingHeadUrls.remove(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The URL is freed even when the download failed. In that case no one is told, and the
            // next show call will try again.
            pendingHeadUrls.remove(url);
            if (bitmap != null) {
                // Only one target is told, checked in this order: adapter, then account observers,
                // then the single view.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else if (isManagerAvatar) {
                    AccountManager.getInstance().notifyAccountObservers(
                            CorePlatform.getInstance().getAccount(context));
                } else if (imageView != null) {
                    imageView.setImageBitmap(BitmapUtils.createHeadBitmap(context,
                            bitmap));
                }
            }
        }
    }

    /**
     * 使用内置线程模式下载图片
     */
    private class SaveImageTask extends InnerAsyncTask<Integer, String, Integer> {

        private String url;

        private String path;

        public SaveImageTask(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return saveDownloadedImage(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onSaveFinished(result);
        }

        /**
         * Decodes before writing, so data that is not an image gives result 0 and no file is
         * written. The directory is created before the save so that path can be new.
         */
        protected Integer saveDownloadedImage(Integer... params) {
            byte[] bData = new ThemeApi(context).downloadImageData(url);
            Integer result = 0;

            if (bData != null && bData.length != 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bData, 0,
                        bData.length);
                if (bitmap != null) {
                    StorageDirs.createNewDir(path);
                    String filePath = path + System.currentTimeMillis() + ".jpg";
                    BitmapUtils.saveBitmap(bitmap, filePath);
                    // Result becomes 1 only once the decoded image has been written to a file.
                    if (new File(filePath).length() > 0) {
                        result = 1;
                    }
                }
            }
            return result;
        }

        /**
         * Calls the superclass onPostExecute directly, since this method stands in for the
         * overridden one.
         */
        protected void onSaveFinished(Integer result) {
            super.onPostExecute(result);
            onSaveResult(result, path);
        }

    }

    /**
     * 提示保存论坛图片的结果
     *
     */
    private void onSaveResult(Integer result, String path) {
        // Only 0 and 1 show a toast. Any other value is ignored.
        switch (result) {
            case 0:
                ToastUtil.show(context, CommonHelper.getString(context,
                        "lib_forum_save_pic_failed"));
                break;
            case 1:
                // The success message is followed by the path prefix, not by the full file name.
                ToastUtil.show(context, CommonHelper.getString(context,
                        "lib_forum_save_pic_to") + path);
                break;
        }
    }

    /**
     * 保存图片
     */
    public void downloadImage(String url, String path) {
        // Does nothing when the network is unavailable or an argument is empty. No toast is shown
        // in that case.
        if ( !TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)
                && NetworkUtil.getInstance(context).isNetworkAvailable()) {
            // Uses execute, not LoadHeadTask.start, so the pool choice is left to InnerAsyncTask.
            new SaveImageTask(url, path).execute();
        }
    }


    /**
     * Hears the upload progress of an image, in percent.
     */
    public interface ResultCallback {
        void onResult(int progress);
    }
}
