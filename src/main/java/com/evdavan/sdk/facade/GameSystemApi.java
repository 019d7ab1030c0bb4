/*
 * Declares the platform settings a game can change and the activity lifecycle calls it forwards.
 * The float view calls set hiding, side, vertical position, drag-and-snap, size and menu layout.
 * The other calls cover full screen, the device id, debug logging, hiding personal charge info and
 * cutout support. Each lifecycle call passes a mark string that names the activity.
 */
package com.evdavan.sdk.facade;

import android.app.Activity;
import android.content.Context;

import com.evdavan.sdk.floatwindow.AbstractFloatView;

/**
 * The float view, screen and device settings of the platform, and the game activity's lifecycle
 * that the float view follows.
 */
public interface GameSystemApi {

	void setHideFloatView(Activity currentActivity, String currentActivityMark, boolean isHideFloatView);

	void setFullScreen(Context context, boolean isFullScreen);

	boolean isFullScreen(Context context);

	String getDeviceId(Context context);

	/**
	 * In AbstractFloatView, turning this off stops dragging and leaves every touch to the
	 * children.
	 */
	void setCanAdsorbMove(boolean canAdsorbMove);

	boolean getCanAdsorbMove();

	void setDirection(AbstractFloatView.Direction direction);

	/**
	 * AbstractFloatView treats this as a fraction of the free height and clamps it to the range 0
	 * to 1.
	 */
	void setDirectionY(float directionY);

	void setUseSmallFloatView(boolean isUseSmallFloatView);

	void setFloatViewMenuHorizontal(Context context, boolean isFloatViewMenuHorizontal);

	void setDebugMode(Context context, boolean useDebugLog);

	void hidePersonChargeInfo(Context context, boolean isHide);

	boolean isHidePersonChargeInfo(Context context);

	void setFloatViewSupportCutout(Context context, boolean isSupportCutout);

	/**
	 * The mark identifies the activity when no Activity object is passed.
	 */
	void onCreate(String currentActivityMark);

	void onResume(Activity currentActivity, String currentActivityMark);

	void onRestart(Activity currentActivity, String currentActivityMark);

	void onAttachedToWindow(Activity currentActivity, String currentActivityMark);

	void onPause(Activity currentActivity, String currentActivityMark);

	void onDestroy(String currentActivityMark);
}
