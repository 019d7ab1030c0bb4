/*
 * Draws an avatar from a comma-separated list of image URLs: one URL becomes a single circle sized
 * to the view's shorter side, while two or more become up to four smaller circles on a group
 * background. setUrl rebuilds the list of UrlData entries and fills each bitmap from the head
 * cache. When loading is enabled, a cache miss starts a download that caches the decoded image and
 * triggers a redraw. mUrlFilter holds URLs whose download is in flight, so the same URL is not
 * requested again until that request ends. onDraw recomputes each tile's rectangle on every pass
 * and draws the default avatar for any group tile that has no bitmap.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.cache.CacheEntry;
import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.BitmapUtils;
import com.evdavan.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomAsyncImageView extends ImageView {

    /**
     * Holds one entry per comma-separated URL, in setUrl order; its size picks the drawing layout,
     * and only the first MAX_PHOTOS entries are drawn.
     */
    private List<UrlData> mUrlDataList = new ArrayList<>();
    private String mTotalUrl;
    private Bitmap mDefaultBitmap;
    private Bitmap mRawBitmap;
    private Paint mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Context mContext;
    private Matrix mMatrix = new Matrix();
    /**
     * Cached shader for mRawBitmap, rebuilt by toCircle only when a different bitmap is drawn; all
     * tiles share this one shader.
     */
    private BitmapShader mShader;
    private static final Paint PAINT = new Paint();
    private static final int MAX_PHOTOS = 4;
    /**
     * Set by each setUrl call; when false, only cached images are shown and no download is
     * started.
     */
    private boolean isLoadImageEnable;

    /**
     * Holds one URL, the rectangle its circle is drawn into, and its bitmap, which stays null
     * until the cache or a download supplies one.
     */
    private class UrlData {
        String mUrl;
        Rect mRect;
        Bitmap mBitmap;

        private UrlData(String url) {
            mUrl = url;
            mRect = new Rect();
        }

        /**
         * Takes a width and height, not right and bottom: setRect(10, 10, 38, 38) gives the rect
         * from 10,10 to 48,48.
         */
        public void setRect(int left, int top, int w, int h) {
            mRect.set(left, top, left + w, top + h);
        }
    }

    public CustomAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public CustomAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CustomAsyncImageView(Context context) {
        super(context);
        mContext = context;
        init();
    }


    private void init() {
        // Default avatar drawn for any group tile whose bitmap is null or recycled.
        mDefaultBitmap = BitmapFactory
                .decodeResource(mContext.getResources(), CommonHelper.getDrawableId(mContext, "lib_account_avatar_small"));
    }

    public void setUrl(String urlString, boolean isLoadImageEnable) {
        // Clearing first drops the previous entries; a download still running for one of them
        // fills the detached entry and only causes a redraw.
        mUrlDataList.clear();
        mTotalUrl = urlString;
        this.isLoadImageEnable = isLoadImageEnable;
        if (mTotalUrl != null) {
            // String.split keeps empty pieces between commas but drops trailing ones: "a,,b,"
            // gives a, an empty entry and b. The empty entry is never loaded, so in a group it
            // shows the default avatar.
            String[] urls = mTotalUrl.split(",");
            for (String url : urls) {
                UrlData data = new UrlData(url);
                mUrlDataList.add(data);
                loadImage(data);
            }
        }
        invalidate();
    }

    private void loadImage(UrlData urlData) {
        if (TextUtils.isEmpty(urlData.mUrl)) {
            return;
        }
        CacheEntry cacheEntry = CacheManager.getInstance(mContext).getCache(CacheManager.CacheType.TYPE_HEAD).getEntry("head", urlData.mUrl);
        if (cacheEntry != null) {
            urlData.mBitmap = BitmapUtils.createHeadBitmap(mContext, cacheEntry.getBitmap());
        } else if(isLoadImageEnable && !StringUtils.isNullOrEmpty(urlData.mUrl) && !mUrlFilter.contains(urlData.mUrl)){
            mUrlFilter.add(urlData.mUrl);
            downloadImage(urlData);
        }
    }

    private void updateImageView(UrlData urlData, Bitmap bitmap) {
        urlData.mBitmap = BitmapUtils.createHeadBitmap(mContext, bitmap);
        // postInvalidate, unlike invalidate, may be called off the UI thread, so a completion
        // callback on any thread can request the redraw.
        postInvalidate();
    }

    private void setUrlDataRect(Rect rect) {
        int width = rect.width();
        int height = rect.height();
        int realLeft = rect.left;
        int realTop = rect.top;
        if (mUrlDataList.size() == 1) {
            mUrlDataList.get(0).setRect(realLeft, realTop, width, height);
        } else {
            // In the multi-photo layout each tile is (side - 24) / 2 wide, with a 10-pixel outer
            // margin and a 4-pixel gap. For a 100x100 rect: half 50, tile 38, columns at 10 and
            // 52, rows at 10 and 52, ending at 90.
            int halfWidth = width >> 1;
            int halfHeight = height >> 1;
            //设置间隙为20
            int planWidth = (width - 20 - 4) >> 1;
            int planHeight = (height - 20 - 4) >> 1;
            if (mUrlDataList.size() == 2) {
                // Two tiles share one row centered vertically: with height 100 the row top is 10 +
                // 19 = 29.
                int leftTopRef = realTop + 10 + (planHeight >> 1);
                mUrlDataList.get(0).setRect(realLeft + 10, leftTopRef, planWidth, planHeight);
                mUrlDataList.get(1).setRect(realLeft + halfWidth + 2, leftTopRef, planWidth, planHeight);
            } else if (mUrlDataList.size() == 3) {
                // Three tiles put one centered in the top row (left = 50 - 19 = 31 for width 100)
                // and two in the bottom row.
                mUrlDataList.get(0).setRect(realLeft + halfWidth - (planWidth >> 1), realTop + 10,
                        planWidth, planHeight);
                mUrlDataList.get(1).setRect(realLeft + 10, realTop + halfHeight + 2, planWidth, planHeight);
                mUrlDataList.get(2).setRect(realLeft + halfWidth + 2, realTop + halfHeight + 2, planWidth,
                        planHeight);
            } else if (mUrlDataList.size() >= 4) {
                // Five or more entries still get only these four rectangles; the rest keep empty
                // rects and are skipped by the MAX_PHOTOS cap in onDraw.
                mUrlDataList.get(0).setRect(realLeft + 10, realTop + 10, planWidth, planHeight);
                mUrlDataList.get(1).setRect(realLeft + halfWidth + 2, realTop + 10, planWidth, planHeight);
                mUrlDataList.get(2).setRect(realLeft + 10, realTop + halfHeight + 2, planWidth, planHeight);
                mUrlDataList.get(3).setRect(realLeft + halfWidth + 2, realTop + halfHeight + 2, planWidth,
                        planHeight);
            }
        }
    }

    private void toCircle(Canvas canvas, Bitmap rawBitmap) {
        if (rawBitmap == null) {
            return;
        }
        // The circle always fills a min x min square at the canvas origin, so in group mode the
        // caller's translate and scale place it inside the tile.
        int min = Math.min(getWidth(), getHeight());
        float scaleX = min;
        float scaleY = min;
        // Rebuilding the shader only for a new bitmap avoids allocating one on every draw of the
        // same image.
        if (mShader == null || !rawBitmap.equals(mRawBitmap)) {
            mRawBitmap = rawBitmap;
            mShader = new BitmapShader(mRawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        if (mShader != null) {
            // Scales the bitmap on each axis separately to exactly min x min, so a non-square
            // bitmap is stretched rather than cropped; for example, 200x100 with min 50 scales by
            // 0.25 and 0.5.
            mMatrix.setScale(scaleX / rawBitmap.getWidth(), scaleY / rawBitmap.getHeight());
            mShader.setLocalMatrix(mMatrix);
        }
        mPaintBitmap.setShader(mShader);
        canvas.drawCircle(min / 2.0f, min / 2.0f, min / 2.0f, mPaintBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rect starts at the padding offset and spans the measured size, and tile positions
        // are recomputed from it on every draw.
        Rect rect = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + getMeasuredWidth(), getPaddingTop() + getMeasuredHeight());
        setUrlDataRect(rect);
        // With no URLs, only the background avatar resource is shown and any image bitmap is
        // cleared.
        if (mUrlDataList.size() == 0) {
            setBackgroundResource(CommonHelper.getDrawableId(mContext, "lib_account_avatar_small"));
            setImageBitmap(null);
        } else if (mUrlDataList.size() == 1) {
            setBackgroundResource(CommonHelper.getDrawableId(mContext, "lib_account_avatar_small"));
            // A single URL is drawn as one circle; while its bitmap is still null, toCircle draws
            // nothing and the background shows through.
            toCircle(canvas, mUrlDataList.get(0).mBitmap);
        } else {
            setBackgroundResource(CommonHelper.getDrawableId(mContext, "lib_background_groupchat_head"));
            setImageBitmap(null);
            int count = (mUrlDataList.size() > MAX_PHOTOS) ? MAX_PHOTOS : mUrlDataList.size();
            for (int i = 0; i < count; i++) {
                UrlData data = mUrlDataList.get(i);
                int min = Math.min(getWidth(), getHeight());
                canvas.save();
                canvas.translate(data.mRect.left, data.mRect.top);
                // Scaling by tile size over min maps toCircle's min-sized circle onto the tile:
                // min 100 and a 38-pixel tile give a factor of 0.38 and a 19-pixel radius. Skipped
                // while the view has no size.
                if (min > 0) {
                    canvas.scale((float) data.mRect.width() / min, (float) data.mRect.height() / min);
                }
                if (data.mBitmap == null || data.mBitmap.isRecycled()) {
                    toCircle(canvas, mDefaultBitmap);
                } else {
                    toCircle(canvas, data.mBitmap);
                }
                canvas.restore();
            }
        }
    }

    /**
     * URLs with a download in flight; loadImage adds them, onEnd removes them, and all entries of
     * this view share the set.
     */
    private Set<String> mUrlFilter = new HashSet<>(20);

    private void downloadImage(final UrlData urlData) {
        NetworkRequest request = new NetworkRequest();
        request.setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult onExecuteEvdavanNetworkInterface() {
                return new ThemeApi(mContext).fetchImage(urlData.mUrl);
            }
        });

        request.setCallback(new RequestExecutor.EmptyCallback() {
            @Override
            public void onSuccess(NetworkResult result) {
                super.onSuccess(result);
                // Null or empty data, or bytes that do not decode, leave the entry without a
                // bitmap and cache nothing, so the tile keeps the default avatar.
                byte[] imageData = (byte[]) result.getData();
                Bitmap bitmap;
                if (imageData != null && 0 != imageData.length) {
                    bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if (bitmap != null) {
                        CacheEntry entry = new CacheEntry();
                        entry.setBitmap(bitmap);
                        // The decoded bitmap is cached under the head key with the current time,
                        // so later loadImage calls for this URL hit the cache instead of
                        // downloading.
                        entry.setCacheTime(System.currentTimeMillis());
                        CacheManager.getInstance(mContext).getCache(CacheManager.CacheType.TYPE_HEAD)
                                .putEntry("head", urlData.mUrl, entry);
                        updateImageView(urlData, bitmap);
                    }
                }
            }

            @Override
            public void onEnd() {
                super.onEnd();
                // Removing the URL here lets a later setUrl try it again if this attempt produced
                // no bitmap.
                mUrlFilter.remove(urlData.mUrl);
            }
        });

        RequestExecutor.getInstance().execute(mContext, request);
    }

    /**
     * A BitmapDrawable yields its own bitmap, and a ColorDrawable is painted into a new ARGB
     * bitmap the size of its bounds; any other drawable gives null. The bounds must be non-empty,
     * because Bitmap.createBitmap rejects a zero width or height.
     */
    private Bitmap getBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof ColorDrawable) {
            ColorDrawable colorDrawable = ((ColorDrawable) drawable);
            Rect rect = drawable.getBounds();
            int w = rect.right - rect.left;
            int h = rect.bottom - rect.top;
            int color = colorDrawable.getColor();
            int alpha = Color.alpha(color);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawARGB(alpha, red, green, blue);
            return b;
        }
        return null;
    }

}
