/*
 * Implements GameSystemApi. It forwards float-window, full-screen, debug and display settings to
 * FloatWindowHelper, EvdavanConfig, the pay SDK, Analytics and PreferenceManager. It also tracks
 * the game's activity lifecycle by a mark string the caller chooses. Each mark moves through
 * activityHideStates: onCreate stores true, and onAttachedToWindow shows the float view and flips
 * the mark to false. onResume shows the view only once the mark is false, onPause pauses it for
 * any known mark, and onDestroy removes the mark. Every lifecycle method throws
 * IllegalArgumentException when StringUtils.isNullOrEmpty flags the mark.
 */
package com.evdavan.sdk.facade;

import android.app.Activity;
import android.content.Context;

import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.FloatWindowHelper;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.floatwindow.AbstractFloatView;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;

import java.util.HashMap;

public class GameSystemController implements GameSystemApi {
    private final String logTag = "GameSystemI";

    /**
     * Per mark: true means created but not yet attached to a window, and false means the float
     * view has been shown at attach. A missing key means the mark was never created or has been
     * destroyed.
     */
    private HashMap<String, Boolean> activityHideStates = new HashMap<String, Boolean>();

    @Override
    public void setHideFloatView(Activity currentActivity, String currentActivityMark, boolean isHideFloatView) {
        // A null or finishing activity is ignored.
        if (currentActivity == null || currentActivity.isFinishing()) {
            return;
        }
        Boolean hideFloatViewState = activityHideStates.get(currentActivityMark);
        // A mark still in the map passes false as the last setHidden argument whatever its stored
        // value. An unknown mark passes true.
        if (hideFloatViewState != null) {
            if (!hideFloatViewState) {
                FloatWindowHelper.getInstance().setHidden(currentActivity, isHideFloatView, false);
            } else {
                FloatWindowHelper.getInstance().setHidden(currentActivity, isHideFloatView, false);
            }
        } else {
            FloatWindowHelper.getInstance().setHidden(currentActivity, isHideFloatView, true);
        }
    }

    @Override
    public void setFullScreen(Context context, boolean isFullScreen) {
        EvdavanConfig.getInstance().setFullScreenPref(context, isFullScreen);
        // The same flag also sets the pay SDK's auto-retry option.
        CorePlatform.getInstance().getPaySdk(context).setAutoRetry(isFullScreen);
    }

    @Override
    public boolean isFullScreen(Context context) {
        // Reads back the preference written by setFullScreen.
        return EvdavanConfig.getInstance().isFullScreenPref(context);
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }

    @Override
    public void setCanAdsorbMove(boolean canAdsorbMove) {
        FloatWindowHelper.getInstance().setCanAdsorbMove(canAdsorbMove);
    }

    @Override
    public boolean getCanAdsorbMove() {
        return FloatWindowHelper.getInstance().getCanAdsorbMove();
    }

    @Override
    public void setDirection(AbstractFloatView.Direction mDirection) {
        FloatWindowHelper.getInstance().setDirection(mDirection);
    }

    @Override
    public void setDirectionY(float mDirectionY) {
        FloatWindowHelper.getInstance().setDirectionY(mDirectionY);
    }

    @Override
    public void setUseSmallFloatView(boolean isUseSmallFloatView) {
        FloatWindowHelper.getInstance().setUseSmallFloatView(isUseSmallFloatView);
    }

    @Override
    public void setFloatViewMenuHorizontal(Context context, boolean isFloatViewMenuHorizontal) {
        FloatWindowHelper.getInstance().setFloatViewMenuHorizontal(context, isFloatViewMenuHorizontal);
    }

    @Override
    public void setDebugMode(Context context, boolean useDebugLog) {
        // One flag drives the logger, the pay SDK's temporary-account setting and Analytics debug
        // mode together.
        Logger.setEnabled(useDebugLog);
        CorePlatform.getInstance().getPaySdk(context).setTempAccount(useDebugLog);
        Analytics.getInstance().setDebug(useDebugLog);
    }

    @Override
    public void hidePersonChargeInfo(Context context, boolean isHide) {
        // Stored under the preference key "isHideChargeInfo". isHidePersonChargeInfo reads it back
        // with a default of false when it was never set.
        PreferenceManager.getInstance().putBoolean(context, "isHideChargeInfo", isHide);
    }

    @Override
    public boolean isHidePersonChargeInfo(Context context) {
        return PreferenceManager.getInstance().getBoolean(context, "isHideChargeInfo", false);
    }

    @Override
    public void setFloatViewSupportCutout(Context context, boolean isSupportCutout) {
        FloatWindowHelper.getInstance().setSupportCutout(isSupportCutout);
    }


    @Override
    public void onCreate(String currentActivityMark) {
        if (StringUtils.isNullOrEmpty(currentActivityMark)) {
            throw new IllegalArgumentException("currentActivityMark can't be null ! ");
        }

        // Storing true defers the first float-view show to onAttachedToWindow. Calling onCreate
        // again with the same mark resets it to true.
        activityHideStates.put(currentActivityMark, true);
        Logger.logDebug(logTag, "GameSystemI onCreate()   currentActivityMark=" + currentActivityMark);
    }


    @Override
    public void onResume(Activity currentActivity, String currentActivityMark) {
        if (StringUtils.isNullOrEmpty(currentActivityMark)) {
            throw new IllegalArgumentException("currentActivityMark can't be null ! ");
        }

        Logger.logDebug(logTag, " onResume()   currentActivityMark=" + currentActivityMark + " map.get(currentActivityMark)=" + String.valueOf(activityHideStates.get(currentActivityMark)));

        // The null check comes first because comparing a null Boolean with false unboxes it and
        // throws NullPointerException. For example, right after onCreate the stored true keeps the
        // view hidden here, while after the first attach the stored false shows it on every
        // resume.
        if (activityHideStates.get(currentActivityMark) != null && activityHideStates.get(currentActivityMark) == false) {
            FloatWindowHelper.getInstance().showFloatView(currentActivity);
        }
    }

    @Override
    public void onRestart(Activity currentActivity, String currentActivityMark) {
        if (StringUtils.isNullOrEmpty(currentActivityMark)) {
            throw new IllegalArgumentException("currentActivityMark can't be null ! ");
        }

        // Re-sends a "startGame" event on restart with the uid map. roleid is added only for a
        // non-empty role id, and serverid only when the server id is not 0, so 0 counts as unset.
        HashMap<String, String> map = CommonHelper.getUidMap(currentActivity);
        String roleId = FloatView.KEFUINFO.getRoleId();
        if (!StringUtils.isNullOrEmpty(roleId)) {
            map.put("roleid", roleId);
        }

        if (FloatView.KEFUINFO.getServerId() != 0) {
            map.put("serverid", String.valueOf(FloatView.KEFUINFO.getServerId()));
        }

        Analytics.getInstance().trackEvent(currentActivity, 1, "startGame", map);
        Logger.logDebug(logTag, " onRestart()   currentActivityMark=" + currentActivityMark + " map.get(currentActivityMark)=" + String.valueOf(activityHideStates.get(currentActivityMark)));
    }


    @Override
    public void onAttachedToWindow(Activity currentActivity, String currentActivityMark) {

        if (StringUtils.isNullOrEmpty(currentActivityMark)) {
            throw new IllegalArgumentException("currentActivityMark can't be null ! ");
        }

        Logger.logDebug(logTag, " onAttachedToWindow()   currentActivityMark=" + currentActivityMark + " map.get(currentActivityMark)=" + String.valueOf(activityHideStates.get(currentActivityMark)));
        // Only the first attach after onCreate shows the view. Flipping the mark to false makes
        // later attaches no-ops and hands showing over to onResume.
        if (activityHideStates.get(currentActivityMark) != null && activityHideStates.get(currentActivityMark) == true) {

            FloatWindowHelper.getInstance().showFloatView(currentActivity);
            activityHideStates.put(currentActivityMark, false);
        }
    }


    @Override
    public void onPause(Activity currentActivity, String currentActivityMark) {

        if (StringUtils.isNullOrEmpty(currentActivityMark)) {
            throw new IllegalArgumentException("currentActivityMark can't be null ! ");
        }
        Logger.logDebug(logTag, " onPause()   currentActivityMark=" + currentActivityMark + " map.get(currentActivityMark)=" + String.valueOf(activityHideStates.get(currentActivityMark)));
        // Any mark still in the map pauses the float view, whether or not it was ever attached.
        if (activityHideStates.get(currentActivityMark) != null) {
            FloatWindowHelper.getInstance().pauseFloatView(currentActivity, false);
        }
    }


    @Override
    public void onDestroy(String currentActivityMark) {
        if (StringUtils.isNullOrEmpty(currentActivityMark)) {
            throw new IllegalArgumentException("currentActivityMark can't be null ! ");
        }

        Logger.logDebug(logTag, " onDestroy()   currentActivityMark=" + currentActivityMark + " map.get(currentActivityMark)=" + String.valueOf(activityHideStates.get(currentActivityMark)));
        // After removal, onResume, onPause and onAttachedToWindow do nothing for this mark until
        // onCreate adds it again, and setHideFloatView treats it as unknown.
        activityHideStates.remove(currentActivityMark);
    }

}
