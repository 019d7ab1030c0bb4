package com.brimemex.onesdk.onesdkcore.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dalvik.system.DexClassLoader;

/**
 * Loads the app's OneSDK channel. The class is the one named {@code channel.class} in the app's asset
 * {@code onesdk.properties}; it comes from the channel jar (asset {@code common.jar}) when the app ships one, else
 * from the app's own class path. No such class gives no channel.
 */
public final class JarLoader {
    private static final JarLoader INSTANCE = new JarLoader();
    private Context context;
    private ClassLoader classLoader;
    private String channelClassName;

    private JarLoader() {
    }

    public static JarLoader getInstance() {
        return INSTANCE;
    }

    public void loadJar(Context context, String jarName) {
        this.context = context;
        classLoader = context.getClassLoader();
        File dir = context.getDir("onesdk", Context.MODE_PRIVATE);
        File jar = new File(dir, jarName);
        jar.delete();
        try (InputStream in = context.getAssets().open(jarName); OutputStream out = new FileOutputStream(jar)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            LogUtil.d("OneSDKCore", jarName + " not shipped, the channel comes from the app");
            return;
        }
        // Android 14 loads only read-only dex files.
        jar.setReadOnly();
        classLoader = new DexClassLoader(jar.getPath(), dir.getPath(), null, context.getClassLoader());
    }

    public void init() {
        channelClassName = OneSDKConfig.get(context, "channel.class");
    }

    public <T> T newInstance(Class<T> type) {
        if (TextUtils.isEmpty(channelClassName)) {
            LogUtil.w("OneSDKCore", "no channel: onesdk.properties names no channel.class");
            return null;
        }
        try {
            return type.cast(Class.forName(channelClassName, true, classLoader).newInstance());
        } catch (ClassNotFoundException e) {
            LogUtil.w("OneSDKCore", "no channel: " + channelClassName + " not found");
        } catch (InstantiationException | IllegalAccessException | ClassCastException e) {
            LogUtil.w("OneSDKCore", "no channel: " + e);
        }
        return null;
    }
}
