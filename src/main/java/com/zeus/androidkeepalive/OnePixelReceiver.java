/*
 * Reacts to screen broadcasts: screen off starts the one-pixel activity through OnePixelManager,
 * screen on finishes it, and any other action is ignored.
 */
package com.zeus.androidkeepalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class OnePixelReceiver extends BroadcastReceiver {

    private static final String TAG = "KeepAliveManager";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Log.i(TAG,"screen light");
            OnePixelManager.getInstance().finishOnePixelActivity();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Log.i(TAG,"screen dark");
            OnePixelManager.getInstance().startOnePixelActivity(context);
        }
    }
}
