package com.zeus.zeusnativedownloader;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zeus.androidkeepalive.KeepAliveManager;

/**
 * Network state of the device, read from the ConnectivityManager of the game's activity.
 */
public class InternetUtil
{
    private static NetworkInfo GetActiveNetwork()
    {
        Activity context = KeepAliveManager.getInstance().getContext();
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean IsNetWorkReachable()
    {
        NetworkInfo info = GetActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the active connection is a carrier (mobile) data network.
     */
    public static boolean IsCarrierDataNetwork()
    {
        NetworkInfo info = GetActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
