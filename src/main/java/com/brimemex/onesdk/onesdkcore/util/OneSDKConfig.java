package com.brimemex.onesdk.onesdkcore.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's OneSDK settings, asset {@code onesdk.properties}: {@code channel.class} (the channel JarLoader
 * creates) and {@code net.mode} (release or test).
 */
public final class OneSDKConfig {
    private static Properties properties;

    private OneSDKConfig() {
    }

    public static synchronized String get(Context context, String key) {
        if (properties == null) {
            Properties read = new Properties();
            try (InputStream in = context.getAssets().open("onesdk.properties")) {
                read.load(in);
            } catch (IOException e) {
                LogUtil.w("OneSDKCore", "onesdk.properties: " + e.getMessage());
            }
            properties = read;
        }
        return properties.getProperty(key);
    }
}
