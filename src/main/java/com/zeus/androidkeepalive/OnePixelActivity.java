/*
 * Shrinks its own window to one pixel at the top-left corner and registers itself with
 * OnePixelManager; its lifecycle overrides only log.
 */
package com.zeus.androidkeepalive;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class OnePixelActivity extends Activity {

    private static final String TAG = "KeepAliveManager";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        //设置一个像素
        window.setGravity(Gravity.LEFT | Gravity.TOP);

        // Gravity LEFT|TOP plus x and y of 0 pin the window to the corner, and a width and height
        // of 1 keep it to a single pixel.
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.x = 0;
        attributes.y = 0;

        attributes.height = 1;
        attributes.width = 1;
        window.setAttributes(attributes);
        OnePixelManager.getInstance().setKeepAliveReference(this);
        Log.i(TAG,"onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"onDestroy");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG,"onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG,"onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG,"onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"onResume");
    }
}
