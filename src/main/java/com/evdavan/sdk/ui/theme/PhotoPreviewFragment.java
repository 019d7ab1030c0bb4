/*
 * onInitData settles the path and the source from the arguments, onInitView builds the screen and
 * the optional send action, and loadImage draws the picture. Local files are decoded on the
 * calling thread. Network images are fetched on a background thread through ThemeApi and posted
 * back to the main looper, where they are dropped if the fragment has lost its activity.
 */
package com.evdavan.sdk.ui.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.ui.BaseFragment;

/**
 * Shows one photo: a local file or, for NET_PHOTO and received image messages, an image
 * downloaded from its address. An outgoing image message (argument imageMessage with a local
 * BITMAP_PATH) gets a send button that returns the message, its content set to the path, in
 * "imageMessage".
 */
public class PhotoPreviewFragment extends BaseFragment {
    /**
     * Public so callers can add the local path next to createArguments, which sets only the
     * source.
     */
    public static final String BITMAP_PATH = "BITMAP_PATH";
    private static final String PHOTO_SOURCE = "photo_source";

    public enum PhotoSource {
        LOCAL_PHOTO, NET_PHOTO
    }

    private String path;
    private Message imageMessage;
    /**
     * Defaults to local, so arguments without photo_source have their path decoded as a file.
     */
    private PhotoSource source = PhotoSource.LOCAL_PHOTO;
    private ImageView imageView;

    /**
     * Worked: NET_PHOTO is stored as the string "NET_PHOTO", which onInitData turns back into the
     * constant with valueOf.
     */
    public static Bundle createArguments(PhotoSource source) {
        Bundle bundle = new Bundle();
        bundle.putString(PHOTO_SOURCE, source.name());
        return bundle;
    }

    @Override
    protected void onInitData() {
        Bundle args = getArguments();
        if (args != null) {
            path = args.getString(BITMAP_PATH);
            imageMessage = args.getParcelable("imageMessage");
            if (args.getString(PHOTO_SOURCE) != null) {
                source = PhotoSource.valueOf(args.getString(PHOTO_SOURCE));
            }
        }
        // A message fills in only when no explicit path was given, and its content then decides
        // the source over photo_source. Worked: content starting with http gives NET_PHOTO; a file
        // path gives LOCAL_PHOTO.
        if (TextUtils.isEmpty(path) && imageMessage != null) {
            path = imageMessage.getContent();
            source = path != null && path.startsWith("http") ? PhotoSource.NET_PHOTO : PhotoSource.LOCAL_PHOTO;
        }
    }

    @Override
    protected View onInitView(View rootView) {
        mTitleLayout.setTitle(getResString("lib_photo_preview_title"));
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_photo_preview"), mContentView, false);
        imageView = (ImageView) view.findViewById(getResViewId("lib_photo_preview_image"));
        // Checks the raw BITMAP_PATH argument, not path, so a preview built from a message's own
        // content never offers sending.
        if (imageMessage != null && getArguments().getString(BITMAP_PATH) != null) {
            mTitleLayout.setRightText(getResString("lib_photo_preview_send"));
            mTitleLayout.setRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageMessage.setContent(path);
                    Bundle result = new Bundle();
                    result.putParcelable("imageMessage", imageMessage);
                    goBack(result);
                }
            });
        }
        loadImage();
        return view;
    }

    private void loadImage() {
        // With an empty path nothing is drawn and the image view keeps its layout default.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (source != PhotoSource.NET_PHOTO) {
            // decodeFile returns null for an unreadable file, which leaves the view with no image.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = new ThemeApi(mContext).downloadImageData(path);
                final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity check skips drawing once the fragment has been detached
                        // during the download; a failed download, with null bytes or undecodable
                        // data, leaves the view as it was.
                        if (bitmap != null && getActivity() != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }, "PhotoPreview").start();
    }
}
