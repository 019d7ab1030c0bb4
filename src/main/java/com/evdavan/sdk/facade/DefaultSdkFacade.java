/*
 * Implements SdkApi. initAppInfo wires the SDK together in a fixed order: core platform, channel
 * check, float window, stored device info, pay session, launch-intent handling, analytics,
 * optional skin, start events and activation. Only then does it mark the platform initialized. The
 * pay session is configured with app id, key and channel, and its PayListener ties payment
 * progress to the float window, platform UI and account home. openUserTerms answers at once when
 * terms were already accepted. Otherwise it routes the terms screen's result through a
 * CorePlatform state callback.
 */
package com.evdavan.sdk.facade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.evdavan.pay.PayManager;
import com.evdavan.pay.bean.PayConfig;
import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.FloatWindowHelper;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.ServiceTermsFragment;
import com.evdavan.sdk.util.AppUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.floatwindow.FloatWindowController;
import com.evdavan.sdk.manager.PreferenceManager;
import com.brimemex.support.skin.SkinManager;

import java.io.File;

public class DefaultSdkFacade implements SdkApi {
    /**
     * Bound to the Looper of the thread that creates the facade. initFinished is posted here, so
     * the init callback runs on that thread rather than on whichever thread Analytics calls
     * onReady from.
     */
    private final Handler mainHandler = new Handler();

    /**
     * 初始化SDK
     */
    @Override
    public void initAppInfo(final Activity context, final int appId, final String appKey, final EvdavanPlatform.OnInitListener initListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null!");
        }

        // Runs before the getCarrier, saveDeviceInfo and getPaySdk calls below, which all go
        // through the same CorePlatform instance.
        CorePlatform.getInstance().init(context);

        int channelId = CorePlatform.getInstance().getCarrier(context);
        // A non-positive channel id only shows a toast. Initialization continues with that id.
        if (channelId <= 0) {
            ToastUtil.show(context, CommonHelper.getString(context, "init_toast"));
        }

        FloatWindowHelper.getInstance().init(context);
        FloatView.KEFUINFO.setGameId(String.valueOf(appId));

        CorePlatform.getInstance().saveDeviceInfo(context, appId, appKey, channelId);
        configureSession(context, appId, appKey, channelId);
        handleViewIntent(context);

        // initFinished(0) fires only once Analytics reports ready. The steps after this call run
        // without waiting for it.
        Analytics.getInstance().init(context, appId, channelId, new Analytics.InitCallback() {
            @Override
            public void onReady() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        initListener.initFinished(0);
                    }
                });
            }
        });
        applyCustomSkin(context);
        Analytics.getInstance().trackEvent(context, 1, "startSDK", CommonHelper.getUidMap(context));
        Analytics.getInstance().trackEvent(context, 1, "startGame", CommonHelper.getUidMap(context));

        CorePlatform.getInstance().activate(context);
        // Set last, so the flag turns true only after every step above ran without throwing.
        CorePlatform.getInstance().setInitialized(true);
    }


    /**
     * Handles a launch by a VIEW intent: the uid query parameter is forwarded to onPlatformEvent,
     * for example "abc" for a data URI whose query is uid=abc. Other actions, a missing data URI,
     * or an empty parameter do nothing.
     */
    public void handleViewIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String actionId = uri.getQueryParameter("uid");
                if (!TextUtils.isEmpty(actionId)) {
                    CorePlatform.getInstance().onPlatformEvent(actionId);
                }
            }
        }
    }

    private void configureSession(Context context, int appId, String appKey, int channelId) {
        PayConfig payConfig = new PayConfig();
        payConfig.setAppId(appId);
        payConfig.setAppKey(appKey);
        payConfig.setChannelId(channelId);
        payConfig.setDebug(true);
        CorePlatform.getInstance().getPaySdk(context).setConfig(payConfig);

        String weixinAppId = PreferenceManager.getInstance().getWeixinAppId(context);
        // The stored Weixin app id becomes the pay SDK's token. The next statement casts the pay
        // SDK to PayManager, so getPaySdk must return one or a ClassCastException is thrown.
        CorePlatform.getInstance().getPaySdk(context).setToken(weixinAppId);
        ((PayManager) CorePlatform.getInstance().getPaySdk(context)).setListener(new PayManager.PayListener() {
            // Payment start hides the float window, finish hides the platform UI, and an error
            // opens the account home.
            @Override
            public void onStart() {
                FloatWindowController.getInstance().setVisible(false);
            }

            @Override
            public void onFinish() {
                CorePlatform.getInstance().hidePlatform(context);
            }

            @Override
            public void onError() {
                EvdavanPlatform.getInstance().startAccountHome(context);
            }
        });
    }

    private void applyCustomSkin(Context context) {
        // SkinManager is initialized and the skin loaded only when this file exists under "skins".
        if (AppUtil.fileExists(context, "skins", "evdavan_custom_ui.skin")) {
            // Skin debug output follows the SDK logger's enabled state.
            SkinManager.getInstance().setDebug(Logger.isEnabled());
            SkinManager.getInstance().init(context);
            applyDefaultSkin();
        }
    }

    /**
     * The relative path "skins/evdavan_custom_ui.skin" is the same one that applyCustomSkin checks
     * for.
     */
    private void applyDefaultSkin() {
        String path = "skins" + File.separator + "evdavan_custom_ui.skin";
        SkinManager.getInstance().loadSkin(path, 0);
    }

    @Override
    public int getChannelId(Context context) {
        // The same carrier value initAppInfo used as the channel id.
        return CorePlatform.getInstance().getCarrier(context);
    }

    @Override
    public void openUserTerms(final Context context, final EvdavanPlatform.OnUserTermsActionListener onUserTermsActionListener) {
        // When terms were already accepted, agree() is called immediately and no screen opens.
        if (PreferenceManager.getInstance().getTermsStatus(context)) {
            onUserTermsActionListener.agree();
            return;
        }
        // Registered before the terms screen launches so the screen's outcome reaches this
        // listener: onStart maps to agree and onStop to disagree.
        CorePlatform.getInstance().setStateListener(new CorePlatform.StateCallback() {
            @Override
            public void onStart() {
                if (onUserTermsActionListener != null) {
                    onUserTermsActionListener.agree();
                }
            }

            @Override
            public void onStop() {
                if (onUserTermsActionListener != null) {
                    onUserTermsActionListener.disagree();
                }
            }
        });
        ActivityLogin.launch(context, ServiceTermsFragment.class);
    }

    /**
     * 可切换自定义皮肤或者使用系统默认皮肤UI
     *
     * @param isOn true 使用皮肤，false使用默认UI
     */
    @Override
    public void customUIThemeEnable(final boolean isOn) {
        // true loads the skin path from applyDefaultSkin; false returns SkinManager to its
        // built-in skin.
        if (isOn) {
            applyDefaultSkin();
        } else {
            SkinManager.getInstance().restoreDefaultSkin();
        }
    }

}
