/*
 * Keeps one process-wide manager that registers a OnePixelReceiver for screen-off and screen-on
 * broadcasts, and that starts or finishes OnePixelActivity. The receiver goes on the application
 * context, so it outlives the activity passed in. A null _receiver marks the unregistered state,
 * which makes register and unregister harmless to repeat. Finishing works through the weak
 * reference handed in by setKeepAliveReference, so an activity that was collected or is already
 * finishing is left alone.
 */
package com.zeus.androidkeepalive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Shows a 1x1 OnePixelActivity while the screen is off and closes it when the screen comes back on.
 */
public class OnePixelManager {
    private static final String TAG = "KeepAliveManager";

    private static OnePixelManager _instance;

    private OnePixelReceiver _receiver;

    private WeakReference<OnePixelActivity> _activityRef;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized OnePixelManager getInstance() {
        if (_instance == null) {
            _instance = new OnePixelManager();
        }
        return _instance;
    }

    /**
     * 注册锁屏/亮屏广播
     */
    public void registerOnePixelReceiver(Activity activity) {
        // A second call while registered does nothing, so the same receiver is never registered
        // twice.
        if (_receiver == null) {
            _receiver = new OnePixelReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            activity.getApplicationContext().registerReceiver(_receiver, filter);
        }
    }

    public void unregisterOnePixelReceiver(Activity activity) {
        if (_receiver != null) {
            activity.getApplicationContext().unregisterReceiver(_receiver);
            _receiver = null;
        }
    }

    public void startOnePixelActivity(Context context) {
        Log.i(TAG, "start one pixel activity");
        Intent intent = new Intent(context, OnePixelActivity.class);
        // NEW_TASK is needed because the context may not be an activity, for example the context a
        // receiver gets.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void finishOnePixelActivity() {
        OnePixelActivity activity = _activityRef == null ? null : _activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            Log.i(TAG, "finish one pixel activity");
            activity.finish();
        }
        // Cleared in every case, so a later call never acts on a stale activity.
        _activityRef = null;
    }

    public void setKeepAliveReference(OnePixelActivity activity) {
        _activityRef = new WeakReference<OnePixelActivity>(activity);
    }
}
