package com.zeus.androidkeepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the tap on the keep-alive notification and brings the app back to the front.
 */
public class MuteMusicServiceNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "KeepAliveManager";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "notification clicked");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launch);
        }
    }
}
