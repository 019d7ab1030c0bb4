package com.brimemex.lingxiao.sdkmanager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brimemex.lingxiao.MainActivity;

/**
 * A module registered with SdkManager. It is initialised with the game activity, then receives every lifecycle and
 * system callback of that activity; its public methods are what the game reaches through MainActivity.Invoke.
 */
public interface ISdkModule {

    void init(String activityName, MainActivity activity);

    void onCreate(Bundle savedInstanceState);

    void onAttachedToWindow();

    void onDetachedFromWindow();

    void onRestart();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    /** Returns true when the module consumed the key. */
    boolean onKeyDown(int keyCode, KeyEvent event);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onWindowFocusChanged(boolean hasFocus);

    void onTrimMemory(int level);

    void onLowMemory();
}
