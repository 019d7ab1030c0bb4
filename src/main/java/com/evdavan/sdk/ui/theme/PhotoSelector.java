/*
 * launch starts the camera or the album for a result on the Activity held as context, and
 * handleResult must then be given the request code from that Activity's result. Camera shots are
 * written straight into a file created in launch and remembered in cameraFile. Album picks are
 * copied from their content URI into a new file. Both end up in the shared photos list that
 * callers read, and release deletes the listed files and empties the list.
 */
package com.evdavan.sdk.ui.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Picks photos for a post, a reply or a chat: from the camera (request 8) or the album (request
 * 9). Each picked photo is a file in the cache directory, added to getPhotos() as a local item
 * (type 0); release() deletes those files.
 */
public class PhotoSelector {
    public static final int REQUEST_CAMERA = 8;
    public static final int REQUEST_ALBUM = 9;

    public enum PhotoSource {
        LAUNCH_CAMERA, LAUNCH_ALBUM
    }

    private final Context mContext;
    /**
     * getPhotos hands out this same list, so callers see additions without fetching it again, and
     * release clears it under them.
     */
    private final ArrayList<GalleryItem> photos = new ArrayList<GalleryItem>();
    /**
     * Set by launch for the camera and cleared by each camera result; a second camera launch
     * before a result replaces it.
     */
    private File cameraFile;

    public PhotoSelector(Context context) {
        mContext = context;
    }

    /**
     * The list the adapters show; it is filled in place.
     */
    public ArrayList<GalleryItem> getPhotos() {
        return photos;
    }

    public void launch(PhotoSource source) {
        // The cast sits outside the try, so a context that is not an Activity throws here instead
        // of being logged.
        Activity activity = (Activity) mContext;
        try {
            if (source == PhotoSource.LAUNCH_CAMERA) {
                cameraFile = newPhotoFile();
                // The URI comes from FileProvider under the authority package name plus
                // ".fileprovider", which the app must declare; any failure in this block is only
                // logged.
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", cameraFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(intent, REQUEST_ALBUM);
            }
        } catch (Exception e) {
            Logger.logError("PhotoSelector", "cannot launch " + source + ": " + e);
        }
    }

    /**
     * Adds the photo of a camera or album result; other request codes are ignored.
     */
    public void handleResult(int requestCode, Intent data) {
        if (requestCode == REQUEST_CAMERA) {
            // The camera writes into the file it was given; a file never written has length 0 and
            // is skipped, and cameraFile is forgotten either way.
            if (cameraFile != null && cameraFile.length() > 0) {
                photos.add(new GalleryItem(cameraFile.getAbsolutePath(), 0));
            }
            cameraFile = null;
        } else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            File file = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                file = newPhotoFile();
                in = mContext.getContentResolver().openInputStream(data.getData());
                out = new FileOutputStream(file);
                // Copies in 8192-byte chunks until read returns -1.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                photos.add(new GalleryItem(file.getAbsolutePath(), 0));
            } catch (Exception e) {
                Logger.logError("PhotoSelector", "cannot read " + data.getData() + ": " + e);
                closeQuietly(in);
                closeQuietly(out);
                if (file != null) {
                    file.delete();
                }
            }
        }
    }

    public void release() {
        for (GalleryItem item : photos) {
            // Deletes the file behind every item in the list, including any item a caller added to
            // it directly.
            new File(item.getPath()).delete();
        }
        photos.clear();
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    private File newPhotoFile() {
        File dir = new File(mContext.getCacheDir(), "photos");
        dir.mkdirs();
        // Files go in a photos folder under the cache directory, created on demand, named by the
        // current time in milliseconds.
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    }
}
