/*
 * Supplies empty defaults for all of ISdkModule, so a module overrides only the callbacks it
 * needs. init stores the activity name and instance, which logPhone relies on, so a module must
 * not log before SdkManager.init has called its init. Events go out through the shared SdkManager,
 * so they also need that manager to have been initialised.
 */
package com.brimemex.lingxiao.sdkmanager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brimemex.lingxiao.MainActivity;

import java.util.Map;

/**
 * Base of the SdkManager modules: keeps the game activity as context, and leaves every callback to the modules
 * that need it (the defaults do nothing and consume no key).
 */
public abstract class SdkModuleBase implements ISdkModule {

    /**
     * Class name of the game activity, as SdkManager.init passes it.
     */
    protected String activityName;
    /**
     * Null until init runs; logPhone dereferences it.
     */
    protected MainActivity context;

    @Override
    public void init(String activityName, MainActivity activity) {
        this.activityName = activityName;
        this.context = activity;
    }

    public void logPhone(String str) {
        // Prefixes the module's simple class name, for example "PhoneCamera: started", so lines
        // from different modules can be told apart in the activity's single log.
        context.LogPhone(getClass().getSimpleName() + ": " + str);
    }

    /**
     * Sends an event to the game (args may be null).
     */
    public void unityInvokeCallback(String event, Map<String, Object> args) {
        SdkManager.getInstance().unityInvokeCallback(event, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onDetachedFromWindow() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // false passes the key on; SdkManager ORs the answers of all modules, so this default
        // never marks a key as consumed.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onLowMemory() {
    }
}
