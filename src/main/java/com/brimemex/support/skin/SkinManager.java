package com.brimemex.support.skin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Custom UI skin: a skin is a resource package (an APK holding only resources) shipped in the
 * app's assets. loadSkin copies it out of the assets and opens its resources; while a skin is
 * loaded, getSkinResources / getSkinPackageName give them, and restoreDefaultSkin goes back to
 * the app's own resources.
 */
public class SkinManager {

    private static final String TAG = "SkinManager";
    private static final SkinManager INSTANCE = new SkinManager();

    private Context context;
    private boolean debug;
    private Resources skinResources;
    private String skinPackageName;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Loads the skin at the given asset path. The strategy 0 reads it from the assets; other
     * strategies take the path as a file path. A skin that cannot be read leaves the current
     * resources in use and returns false.
     */
    public boolean loadSkin(String path, int strategy) {
        if (context == null) {
            return false;
        }
        try {
            File file = strategy == 0 ? copyAsset(path) : new File(path);
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            AssetManager assets = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            Object cookie = addAssetPath.invoke(assets, file.getAbsolutePath());
            if (cookie instanceof Integer && (Integer) cookie == 0) {
                Log.w(TAG, "skin not loaded: " + path);
                return false;
            }
            Resources base = context.getResources();
            skinResources = new Resources(assets, base.getDisplayMetrics(), base.getConfiguration());
            skinPackageName = info != null ? info.packageName : context.getPackageName();
            if (debug) {
                Log.d(TAG, "skin loaded: " + path + " package " + skinPackageName);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "skin not loaded: " + path, e);
            return false;
        }
    }

    private File copyAsset(String path) throws Exception {
        File out = new File(context.getCacheDir(), new File(path).getName());
        InputStream in = context.getAssets().open(path);
        try {
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            } finally {
                os.close();
            }
        } finally {
            in.close();
        }
        return out;
    }

    public void restoreDefaultSkin() {
        skinResources = null;
        skinPackageName = null;
        if (debug) {
            Log.d(TAG, "default skin restored");
        }
    }

    /** The loaded skin's resources, or the app's own when no skin is loaded. */
    public Resources getSkinResources() {
        return skinResources != null ? skinResources : context.getResources();
    }

    public String getSkinPackageName() {
        return skinPackageName != null ? skinPackageName : context.getPackageName();
    }
}
