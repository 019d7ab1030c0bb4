/*
 * Hosts the Unity game and forwards native-side work to SdkManager. onCreate drops a duplicate
 * launcher start and ends the process when reported RAM is low. It then registers eight modules
 * under string keys and hands SdkManager the saved state. Every later lifecycle, window, key,
 * permission and memory callback is passed on to SdkManager. Invoke routes string method calls to
 * it, and UnitySendMessage sends messages back to Unity objects.
 */
package com.brimemex.lingxiao;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import com.brimemex.lingxiao.common.AliYunSDK;
import com.brimemex.lingxiao.common.BrightManager;
import com.brimemex.lingxiao.common.PhoneCamera;
import com.brimemex.lingxiao.common.XgPushSDK;
import com.brimemex.lingxiao.sdkmanager.ISdkModule;
import com.brimemex.lingxiao.sdkmanager.SdkManager;
import com.brimemex.lingxiao.sdkmodule.SdkModuleChannel;
import com.brimemex.lingxiao.sdkmodule.SdkModuleCommon;
import com.brimemex.lingxiao.sdkmodule.SdkModuleEvent;
import com.brimemex.lingxiao.sdkmodule.SdkModuleShare;
import com.brimemex.lingxiao.utils.AndroidTool;
import com.brimemex.onesdk.bridge.OneUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class MainActivity extends OneUnityPlayerActivity {

	private static final String TAG = "sample_android_log";
	private static final boolean isLogcat = true;

	private final MainActivity mContext = this;

	/**
	 * Passes straight to UnityPlayer: target GameObject name, method on it, and one string
	 * argument.
	 */
	public void UnitySendMessage(String gameObject, String methodName, String parameter)
	{
		UnityPlayer.UnitySendMessage(gameObject, methodName, parameter);
	}

	/**
	 * Keys paired with each module when they are registered with SdkManager in onCreate.
	 */
	static final String MODULE_BASE = "Base";
	static final String MODULE_CHANNEL = "Channel";
	static final String MODULE_EVENT = "Event";
	static final String MODULE_PUSH = "Push";
	static final String MODULE_BRIGHT = "Bright";
	static final String MODULE_ALIYUN = "Aliyun";
	static final String MODULE_CAMERA = "Camera";
	static final String MODULE_SHARE = "Share";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		LogPhone("---- onCreate = ");
		super.onCreate(savedInstanceState);
		// A launcher tap on an app whose task already exists can start a second copy above the
		// running one. That copy is finished before any SDK setup. Only MAIN/LAUNCHER starts are
		// dropped here.
		if (!isTaskRoot()) {
			LogPhone("MainActivity is not task root, finish()!");
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
				finish();
				return;
			}
		}

		// Runs before SdkManager.init, so no module is set up on a device below the RAM limit.
		Bomb();

		// The anonymous ArrayList subclass fills itself in its instance initializer, in this
		// order. Four modules are new objects and four are shared singletons from GetInstance.
		SdkManager.getInstance().init(this, new ArrayList<Pair<String, ISdkModule>>() {
			{
				add(new Pair<String, ISdkModule>(MODULE_BASE, new SdkModuleCommon()));
				add(new Pair<String, ISdkModule>(MODULE_CHANNEL, new SdkModuleChannel()));
				add(new Pair<String, ISdkModule>(MODULE_EVENT, new SdkModuleEvent()));
				add(new Pair<String, ISdkModule>(MODULE_PUSH, XgPushSDK.GetInstance()));
				add(new Pair<String, ISdkModule>(MODULE_BRIGHT, BrightManager.GetInstance()));
				add(new Pair<String, ISdkModule>(MODULE_ALIYUN, AliYunSDK.GetInstance()));
				add(new Pair<String, ISdkModule>(MODULE_CAMERA, PhoneCamera.GetInstance()));
				add(new Pair<String, ISdkModule>(MODULE_SHARE, new SdkModuleShare()));
			}
		});

		// The saved state reaches SdkManager only after all modules are registered.
		SdkManager.getInstance().onCreate(savedInstanceState);
	}

	//内存过小，直接c爆
	private void Bomb(){
		// Below 1300, in whatever units AndroidTool.getTotalRamInt reports, the activity is
		// finished and this process killed.
		float RamDouble = AndroidTool.getTotalRamInt(mContext);
		if(RamDouble < 1300){
			LogPhone("内存过小，炸掉!! Ram = " +RamDouble );
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Method name, parameter and callbackId pass unchanged to SdkManager.invoke, and its string
	 * result is returned.
	 */
	public String Invoke(String method, String parameter, final String callbackId) {
		return SdkManager.getInstance().invoke(method, parameter, callbackId);
	}

	public void LogPhone(String Str){
		Log.i(TAG, Str);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		SdkManager.getInstance().onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SdkManager.getInstance().onDetachedFromWindow();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SdkManager.getInstance().onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		SdkManager.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SdkManager.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SdkManager.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SdkManager.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		// SdkManager is torn down before the activity's own onDestroy, the reverse of most
		// callbacks here, which call super first.
		SdkManager.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		SdkManager.getInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		SdkManager.getInstance().onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SdkManager.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// SdkManager sees activity results before the base class does.
		SdkManager.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		SdkManager.getInstance().onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// super.onKeyDown is never called, so whether any key, back included, is consumed rests
		// entirely on SdkManager's return value.
		return SdkManager.getInstance().onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SdkManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		SdkManager.getInstance().onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onTrimMemory(final int level) {
		super.onTrimMemory(level);
		SdkManager.getInstance().onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		SdkManager.getInstance().onLowMemory();
	}
}
