/*
 * Lazily creates one shared instance that holds the application context. It reads the active
 * network on every getNetworkType call instead of caching it.
 */
package com.brimemex.fatigue.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public class NetworkUtils {

    private static NetworkUtils instance;
    private final Context context;

    /**
     * Only the first caller's context is kept, through its application context; contexts passed on
     * later calls are ignored.
     */
    public static synchronized NetworkUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtils(context.getApplicationContext());
        }
        return instance;
    }

    private NetworkUtils(Context context) {
        this.context = context;
    }

    /** The ConnectivityManager type of the connected network, -1 when there is none. */
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected also gives -1, the same as no network or no
        // ConnectivityManager.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
