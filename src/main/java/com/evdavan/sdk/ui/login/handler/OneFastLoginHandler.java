/*
 * Drives a carrier one-click login through the AuthnHelper SDK, from the first network check to
 * handing the resulting token to OneClickLoginTask. init stores the activity, the application
 * context and the two credentials, then configures the SDK. authorize either pre-fetches phone
 * info (request code 1000) when getNetworkType returns 1, or goes straight to displayLogin, which
 * applies the layout for the current orientation to the theme and calls loginAuth (request code
 * 1001). Both requests answer through the shared tokenListener, which routes on the request code
 * and reports login outcomes to the LoginCallback. Two loading dialogs are held in fields and
 * cleared before each new one is shown, and ActivityStackManager lifecycle callbacks add and
 * remove a floating age-rating badge on the auth page.
 */
package com.evdavan.sdk.ui.login.handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.cmic.sso.sdk.view.AuthThemeConfig;
import com.cmic.sso.sdk.view.BackPressedListener;
import com.cmic.sso.sdk.view.CheckBoxListener;
import com.cmic.sso.sdk.view.LoginClickListener;
import com.cmic.sso.sdk.view.LoginPageInListener;
import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.bean.AgeRating;
import com.evdavan.sdk.bean.AuthResponse;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.api.JsonParser;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.ActivityStackManager;
import com.evdavan.sdk.ui.login.ActivityFastStartAccount;
import com.evdavan.sdk.ui.login.ActivityStartAccount;
import com.evdavan.sdk.ui.login.task.OneClickLoginTask;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.AppUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.wellevia.fas.ui.FaceActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class OneFastLoginHandler {
    private final static String TAG = "OneFastLoginHandler";
    /**
     * Selects the flow variant; only the value 2 is tested. With 2 the auth page gets a back
     * arrow, the other-login link quits the auth page first, and the info dialog prefers the
     * activity given to init.
     */
    private int loginType = 0;
    private LoginCallback loginCallback;
    private AuthnHelper authnHelper;
    private Dialog getInfoDialog;
    private Dialog authDialog;
    private String appId;
    private String appKey;
    /**
     * Passed on to ActivityStartAccount, ActivityFastStartAccount and OneClickLoginTask; nothing
     * in this class reads it otherwise.
     */
    private boolean allowRegister = true;
    /**
     * The orientation the auth content view was last built for. It starts at 0, so the first
     * displayLogin with a defined orientation builds a layout, and later calls rebuild only after
     * a rotation.
     */
    private int lastOrientation;
    /**
     * Kept as a builder rather than a built config because displayLogin adds the
     * orientation-specific view and offsets to it and rebuilds the config before every loginAuth.
     */
    private AuthThemeConfig.Builder themeConfigBuilder;
    /**
     * Held weakly so the handler does not keep the activity alive; showGetInfoLoadingDialog reads
     * it only when loginType is 2.
     */
    private WeakReference<Activity> activityRef;
    private Context appContext;
    /**
     * Non-null while the badge is attached through windowManager; showAgeRating treats it as a
     * guard against adding a second badge.
     */
    private View ageRatingView;
    private WindowManager windowManager;

    /**
     * Leaves loginType at 0 and allowRegister at true.
     */
    public OneFastLoginHandler() {
    }

    public OneFastLoginHandler(int loginType, boolean allowRegister) {
        this.loginType = loginType;
        this.allowRegister = allowRegister;
    }

    /**
     * Must be called before authorize: it sets appContext, both credentials and authnHelper, which
     * later methods use without null checks.
     */
    public void init(Activity activity) {
        activityRef = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
        // The two values read here are passed as the credentials of every getPhoneInfo and
        // loginAuth call.
        appId = EvdavanConfig.getInstance().getProbabilityA();
        appKey = EvdavanConfig.getInstance().getProbabilityB();
        initAuthHelper();
        registerActivityCallbacks();
    }

    /**
     * Configures the AuthnHelper singleton: SDK debug logging follows Logger, requests time out
     * after 4000 ms, and the page-in listener closes the info dialog as soon as the auth page
     * reports in, whatever its result code.
     */
    private void initAuthHelper() {
        AuthnHelper.setDebugMode(Logger.isEnabled());
        authnHelper = AuthnHelper.getInstance(appContext);
        authnHelper.setOverTime(4000L);
        authnHelper.setPageInListener(new LoginPageInListener() {
            @Override
            public void onLoginPageInComplete(String resultCode, JSONObject jsonObj) {
                Logger.logInfo(TAG, "onLoginPageInComplete: resultCode = " + resultCode);
                dismissGetInfoDialog();
                // Only result code 200087 goes further. It tracks the open event, restyles the
                // login button on the activity ActivityStackManager recorded as created, and logs
                // the payload; any other code only dismisses the dialog.
                if ("200087".equals(resultCode)) {
                    Analytics.getInstance().trackEvent(appContext, "openOneClickLoginView", RequestParams.getOperatorMap(appContext));
                    Activity activity = ActivityStackManager.getInstance().getCreatedActivity();
                    if (activity != null) {
                        setLoginButtonBackground(activity);
                    }

                    String log = "page in: ";
                    if (jsonObj != null) {
                        log += jsonObj.toString();
                    } else {
                        log += "null";
                    }
                    Logger.logDebug(TAG, log);
                }
            }
        });

        // Must follow getInstance, because initThemeConfig ends by applying the config to
        // authnHelper.
        initThemeConfig();
        Logger.logInfo(TAG, "sdk version : quick_login_android_5.9.1");
    }

    /**
     * Builds the base auth page theme: number style, login button text and image, the privacy
     * sentence with two linked agreements, checkbox images, and listeners for back, login clicks
     * and taps made while the terms are unchecked. Window size and vertical offsets are added
     * later by setLandscapeLayout or setPortraitLayout.
     */
    private void initThemeConfig() {
        String qfqyxy = ResourceUtils.getString(appContext, "lib_sign_in_to_agree");
        int barColorId = ResourceUtils.getColorValue(appContext, "evdavan_login_text_color");

        themeConfigBuilder = new AuthThemeConfig.Builder()
                .setNumberSize(24, false)
                .setNumberColor(barColorId)
                .setLogBtnText(ResourceUtils.getString(appContext, "lib_one_fast_login"),
                        ResourceUtils.getColorValue(appContext, "evdavan_login_btn_text_color"), 15, false)
                .setLogBtnImgPath("evdavan_btn_fast_login_bg")
                .setBackPressedListener(new BackPressedListener() {
                    @Override
                    public void onBackPressed() {
                        Logger.logInfo(TAG, "onBackPressed: ");
                        // Back on the auth page is reported as a cancel, not as a failed result.
                        if (loginCallback != null) {
                            loginCallback.onCancel();
                        }
                    }
                })
                .setLogBtnClickListener(new LoginClickListener() {
                    @Override
                    public void onLoginClickStart(Context context, JSONObject jsonObject) {
                        Logger.logInfo(TAG, "onLoginClickStart: " + jsonObject);
                        // Shows the auth dialog on the context the SDK passes in, which must be an
                        // Activity for it to appear. onLoginClickComplete dismisses the same
                        // dialog and records the click event.
                        String loginTips = ResourceUtils.getString(appContext, "lib_login_tips");
                        showAuthLoadingDialog(context, loginTips);
                    }

                    @Override
                    public void onLoginClickComplete(Context context, JSONObject jsonObject) {
                        dismissAuthDialog();
                        Analytics.getInstance().trackEvent(appContext, "clickOneClickLoginButton", RequestParams.getOperatorMap(appContext));
                        Logger.logInfo(TAG, "onLoginClickComplete: " + jsonObject);
                    }
                })
                .setPrivacyAlignment(qfqyxy + "$$运营商条款$$、示例游戏用户协议和示例游戏个人信息保护政策",
                        "示例游戏用户协议",
                        "https://www.publisher.example/safestatic/contract.html",
                        "示例游戏个人信息保护政策",
                        "https://www.publisher.example/safestatic/privacy.html",
                        "", "", "", "")
                .setCheckTipText("")
                .setCheckBoxListener(new CheckBoxListener() {
                    @Override
                    public void onLoginClick(Context context, JSONObject jsonObject) {
                        ToastUtil.show(context, ResourceUtils.getString(appContext, "lib_please_check_terms"));
                        Analytics.getInstance().trackEvent(appContext, "clickOneClickLoginButton", RequestParams.getOperatorMap(appContext));
                        Analytics.getInstance().trackEvent(appContext, "disagreeOneClickLoginContract", RequestParams.getOperatorMap(appContext));
                    }
                })
                .setPrivacyText(11, ResourceUtils.getColorValue(appContext, "evdavan_login_privacy_text_color"),
                        ResourceUtils.getColorValue(appContext, "evdavan_login_privacy_link_text_color"), false, false)
                .setCheckBoxLocation(0)
                .setCheckBoxImgPath("evdavan_agree_privacy_checked", "evdavan_agree_privacy_normal", 13, 13);

        // Applies the base config at once so the SDK has a theme even before displayLogin adds a
        // layout to it.
        authnHelper.setAuthThemeConfig(themeConfigBuilder.build());
    }

    /**
     * Ties the age-rating badge to the auth activity's lifecycle: it is added on each resume and
     * removed on each pause, so the overlay window is detached whenever the page leaves the
     * foreground.
     */
    private void registerActivityCallbacks() {
        ActivityStackManager.getInstance().setListener(new ActivityStackManager.AuthActivityListener() {
            @Override
            public void onAuthCreated(Activity activity) {
                Logger.logInfo(TAG, "onCreate: " + activity);
            }

            @Override
            public void onAuthResumed(Activity activity) {
                Logger.logInfo(TAG, "onResume: " + activity);
                showAgeRating(activity);
            }

            @Override
            public void onAuthPaused(Activity activity) {
                Logger.logInfo(TAG, "onPause: " + activity);
                removeAgeRatingView();
            }

            @Override
            public void onAuthDestroyed(Activity activity) {
                Logger.logInfo(TAG, "onDestroyed: " + activity);
            }
        });
    }

    /**
     * Inflates the custom content shown inside the auth page. The inflater uses the resumed
     * activity, else the context stored on CorePlatform's main handler, else appContext, so the
     * view takes an activity's theme when one is available.
     */
    private View createAuthView() {
        Context context = ActivityStackManager.getInstance().getResumedActivity();
        if (context == null) {
            context = CorePlatform.getMainHandler().getContext();
        }
        LayoutInflater inflater = LayoutInflater.from(context != null ? context : appContext);
        View authView = inflater.inflate(ResourceUtils.getLayoutId(appContext, "lib_one_fast_auth_layout"), null);
        authView.setBackground(ResourceUtils.getDrawable(appContext, "evdavan_layout_bg_small_corners"));
        authView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Link to the other login screens. With loginType 2 it quits the auth page, then opens
        // ActivityFastStartAccount; otherwise it opens ActivityStartAccount and leaves the auth
        // page open. Both paths record the non-one-click event.
        TextView loginOtherPlatformView = authView.findViewById(ResourceUtils.getViewId(appContext, "login_other_platform"));
        loginOtherPlatformView.setTextColor(ResourceUtils.getColorValue(appContext, "evdavan_login_other_text_color"));
        loginOtherPlatformView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginType == 2) {
                    OneFastLoginHandler.quitAuthPage(appContext);
                    ActivityFastStartAccount.start(appContext, allowRegister, false, false, "one_fast_login");
                } else {
                    ActivityStartAccount.start(appContext, allowRegister, false, false, "one_fast_login");
                }
                Analytics.getInstance().trackEvent(appContext, "clickNonOneClickLoginButton", RequestParams.getOperatorMap(appContext));
            }
        });
        // Only loginType 2 shows the back arrow. Tapping it quits the auth page and calls no
        // LoginCallback method itself.
        if (loginType == 2) {
            ImageView backImg = authView.findViewById(ResourceUtils.getViewId(appContext, "login_go_back"));
            backImg.setImageDrawable(ResourceUtils.getDrawable(appContext, "evdavan_ic_title_back"));
            backImg.setVisibility(View.VISIBLE);
            backImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OneFastLoginHandler.quitAuthPage(appContext);
                }
            });
        }
        return authView;
    }

    /**
     * 开启授权登录
     */
    public void authorize() {
        // A network type of 1 pre-fetches phone info first, and its reply then opens the auth
        // page. Any other value, including the 0 getNetworkType returns on failure, opens the auth
        // page directly.
        int networkType = getNetworkType();
        Logger.logInfo(TAG, "authorize: " + networkType);
        switch (networkType) {
            case 1:
                requestPhoneInfo();
                break;
            default:
                displayLogin();
                break;
        }
    }

    /**
     * Request code 1000 is how tokenListener routes the reply to processGetPhoneInfo. The dialog
     * shown here stays up until onGetTokenComplete dismisses it.
     */
    private void requestPhoneInfo() {
        authnHelper.getPhoneInfo(appId, appKey, tokenListener, 1000);
        showGetInfoLoadingDialog(ResourceUtils.getString(appContext, "lib_getting_info"));
    }

    /**
     * Applies the current orientation's layout and opens the auth page through loginAuth with
     * request code 1001.
     */
    private void displayLogin() {
        Logger.logDebug(TAG, "displayLogin: application Orientation = " + appContext.getResources().getConfiguration().orientation);

        Context context = ActivityStackManager.getInstance().getResumedActivity();
        // FaceActivity is skipped because it may be in front even when the login UI is not.
        if (context == null || context instanceof FaceActivity) {
            //前台界面为null或是FaceActivity时，取存放的界面
            context = CorePlatform.getMainHandler().getContext();
        }
        int currentOrientation = (context != null ? context.getResources().getConfiguration().orientation : appContext.getResources().getConfiguration().orientation);

        Logger.logDebug(TAG, "displayLogin: currentOrientation = " + currentOrientation);

        // Rebuilds the content view only when the orientation changed. For example, a first call
        // in landscape compares 2 with 0, builds the landscape layout and stores 2, so a second
        // landscape call reuses the same view.
        if (currentOrientation != lastOrientation) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setLandscapeLayout();
            } else {
                setPortraitLayout();
            }
            lastOrientation = currentOrientation;
        }
        // Rebuilt on every call, even without a rotation, so loginAuth always gets the builder's
        // current state.
        authnHelper.setAuthThemeConfig(themeConfigBuilder.build());

        authnHelper.loginAuth(appId, appKey, tokenListener, 1001);
        showGetInfoLoadingDialog(ResourceUtils.getString(appContext, "lib_getting_info"));
    }

    /**
     * Landscape uses a wider, shorter window (366 by 306) with wider side margins (43) than
     * portrait. The number field, login button and privacy text sit at fixed Y offsets inside that
     * window.
     */
    private void setLandscapeLayout() {
        View authView = createAuthView();
        themeConfigBuilder.setAuthContentView(authView)
                .setNumFieldOffsetY(90)
                .setLogBtnOffsetY(140)
                .setLogBtnMargin(43, 43)
                .setPrivacyMargin(43, 43)
                .setPrivacyOffsetY(230)
                .setAuthPageWindowMode(366, 306);
    }

    /**
     * Portrait uses a narrower, taller window (310 by 345) with side margins of 31 and every Y
     * offset 18 or 22 larger than in landscape.
     */
    private void setPortraitLayout() {
        View authView = createAuthView();
        themeConfigBuilder.setAuthContentView(authView)
                .setNumFieldOffsetY(108)
                .setLogBtnOffsetY(158)
                .setLogBtnMargin(31, 31)
                .setPrivacyMargin(31, 31)
                .setPrivacyOffsetY(252)
                .setAuthPageWindowMode(310, 345);
    }

    /**
     * Replaces any existing info dialog. It is hosted by the main-handler context, or, with
     * loginType 2, by the activity from init while that activity is still reachable. If the host
     * is not an Activity, a warning is logged; if it is finishing, nothing is shown and the field
     * stays null.
     */
    private void showGetInfoLoadingDialog(String message) {
        dismissGetInfoDialog();

        Context loginContext = CorePlatform.getMainHandler().getContext();
        if (this.loginType == 2
                && this.activityRef != null && this.activityRef.get() != null) {
            loginContext = this.activityRef.get();
        }
        if (loginContext instanceof Activity) {
            Activity activity = (Activity) loginContext;
            if (!activity.isFinishing()) {
                getInfoDialog = DialogUtil.createLoadingDialog(loginContext, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissGetInfoDialog();
                    }
                });
                // Recording the owner lets dismissGetInfoDialog check that the activity is not
                // finishing before calling dismiss.
                getInfoDialog.setOwnerActivity(activity);
                getInfoDialog.show();
            }
        } else {
            Logger.logWarn(TAG, "showGetInfoLoadingDialog: fail loginContext is " + loginContext);
        }
    }

    /**
     * Same pattern as showGetInfoLoadingDialog, but hosted by the context the SDK supplies on
     * login click and stored in authDialog.
     */
    private void showAuthLoadingDialog(Context context, String message) {
        dismissAuthDialog();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                authDialog = DialogUtil.createLoadingDialog(activity, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAuthDialog();
                    }
                });
                authDialog.setOwnerActivity(activity);
                authDialog.show();
            }
        } else {
            Logger.logWarn(TAG, "showAuthLoadingDialog: fail context is " + context);
        }
    }

    /**
     * Calls dismiss only while the dialog is showing and its owner is known and not finishing, but
     * clears the field in every case, so the next show starts from null.
     */
    private void dismissGetInfoDialog() {
        if (getInfoDialog != null && getInfoDialog.isShowing()) {
            Activity activity = getInfoDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                getInfoDialog.dismiss();
            }
        }
        getInfoDialog = null;
    }

    private void dismissAuthDialog() {
        if (authDialog != null && authDialog.isShowing()) {
            Activity activity = authDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                authDialog.dismiss();
            }
        }
        authDialog = null;
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    /**
     * Starts OneClickLoginTask with the carrier token on the resumed activity. If none is resumed,
     * it uses the main-handler context when that is an Activity; with neither, the token is not
     * used and an error is logged.
     */
    private void loginWithToken(String token) {
        Activity activity = ActivityStackManager.getInstance().getResumedActivity();
        if (activity == null) {
            Context context = CorePlatform.getMainHandler().getContext();
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
        }
        Log.i(TAG, "evdavanLogin: " + activity);
        if (activity != null) {
            new OneClickLoginTask(activity, token, allowRegister).start();
        } else {
            Log.e(TAG, "evdavanLogin: activity is null");
        }
    }

    /**
     * Joins the phone flag, description and email flag, putting an underscore after each non-empty
     * one of the first two and skipping empty parts. For example, phoneFlag "false", description
     * "d" and an empty email flag give "false_d_".
     */
    private String buildFailReason(final AuthResponse result) {
        String phoneFlag = result.getPhoneFlag();
        String temp1 = "";
        if (!TextUtils.isEmpty(phoneFlag)) {
            temp1 = phoneFlag + "_";
        }
        String description = result.getDescription();
        String temp2 = "";
        if (!TextUtils.isEmpty(description)) {
            temp2 = description + "_";
        }

        String emailFlag = result.getEmailFlag();
        String temp3 = "";
        if (!TextUtils.isEmpty(emailFlag)) {
            temp3 = emailFlag;
        }
        return temp1 + temp2 + temp3;
    }

    /**
     * One listener serves both AuthnHelper requests. The request code passed with each call
     * selects the handler, and the info dialog is dismissed first in every case.
     */
    private final TokenListener tokenListener = new TokenListener() {
        @Override
        public void onGetTokenComplete(int SDKRequestCode, JSONObject jObj) {
            dismissGetInfoDialog();
            Logger.logInfo(TAG, "onGetTokenComplete: SDKRequestCode = " + SDKRequestCode);
            switch (SDKRequestCode) {
                case 1000:
                    processGetPhoneInfo(jObj);
                    break;
                case 1001:
                    processLoginAuth(jObj);
                    break;
                default:
                    Logger.logError(TAG, "onGetTokenComplete: invalid request code: " + SDKRequestCode);
                    break;
            }
        }

        // Only records analytics. Code 103000 with the phone flag, email flag or description equal
        // to "true" counts as success; anything else is tracked as failure with a reason and a
        // code. A parsed response then opens the auth page, but a null JSON object or a null parse
        // result ends the flow with no page and no callback.
        private void processGetPhoneInfo(JSONObject jObj) {
            AuthResponse response = null;
            if (jObj != null) {
                Logger.logDebug(TAG, "processGetPhoneInfo: jObj = " + jObj);
                response = JsonParser.fromJson(jObj.toString(), AuthResponse.class);
            }
            if (response != null) {
                if (response.getCode() == 103000) {
                    if ("true".equals(response.getPhoneFlag()) ||
                            "true".equals(response.getEmailFlag()) ||
                            "true".equals(response.getDescription())) {
                        Analytics.getInstance().trackEvent(appContext, "OneClickGetTicketSuccess", RequestParams.getOperatorMap(appContext));
                        Logger.logInfo(TAG, "processGetPhoneInfo:  success: " + response.getMessage());
                    } else {
                        HashMap<String, String> info = RequestParams.getOperatorMap(appContext);
                        info.put("failreason", buildFailReason(response));
                        info.put("errorCode", String.valueOf(response.getCode()));
                        Analytics.getInstance().trackEvent(appContext, "OneClickGetTicketFailed", info);
                        Logger.logInfo(TAG, "processGetPhoneInfo: fail: " + response.getMessage());
                    }
                } else {
                    HashMap<String, String> info = RequestParams.getOperatorMap(appContext);
                    info.put("failreason", buildFailReason(response));
                    info.put("errorCode", String.valueOf(response.getCode()));
                    Analytics.getInstance().trackEvent(appContext, "OneClickGetTicketFailed", info);
                    Logger.logWarn(TAG, "processGetPhoneInfo: fail: " + response.getCode() + " -- " + response.getPhoneFlag());
                }

                //调起授权页面
                displayLogin();
            }
        }

        // Reports to loginCallback. It sends false for a missing or unparsable reply, for code
        // 103000 without a token, and for any code other than 103000 or 200020. It sends true
        // after the token has been passed to loginWithToken, and code 200020 only logs.
        private void processLoginAuth(JSONObject jObj) {
            AuthResponse result = null;
            if (jObj != null) {
                Logger.logDebug(TAG, "processLoginAuth: jObj = " + jObj);
                result = JsonParser.fromJson(jObj.toString(), AuthResponse.class);
            }
            if (result == null) {
                //授权页登录失败
                if (loginCallback != null) {
                    loginCallback.onResult(false);
                }
            } else if (result.getCode() == 103000) {
                if (TextUtils.isEmpty(result.getToken())) {
                    //授权页登录失败
                    if (loginCallback != null) {
                        loginCallback.onResult(false);
                    }
                    Logger.logWarn(TAG, "processLoginAuth: fail token is null");
                } else {
                    HashMap<String, String> info = RequestParams.getOperatorMap(appContext);
                    info.put("authType", String.valueOf(result.getAuthType()));
                    info.put("authTypeDes", String.valueOf(result.getAuthTypeDes()));
                    Analytics.getInstance().trackEvent(appContext, "OneClickViewAuthSuccess", info);
                    String token = result.getToken();
                    // Runs before onResult(true), so the login task is started before the callback
                    // fires.
                    loginWithToken(token);
                    //成功
                    if (loginCallback != null) {
                        loginCallback.onResult(true);
                    }
                    Logger.logInfo(TAG, "processLoginAuth: success");
                }
            } else if (result.getCode() == 200020) {
                Logger.logWarn(TAG, "processLoginAuth: activity close: ");
            } else {
                Logger.logWarn(TAG, "processLoginAuth: result desc: " + result.getDescription());
                HashMap<String, String> info = RequestParams.getOperatorMap(appContext);
                info.put("errorCode", String.valueOf(result.getCode()));
                info.put("authType", String.valueOf(result.getAuthType()));
                info.put("authTypeDes", String.valueOf(result.getAuthTypeDes()));
                info.put("failreason", buildFailReason(result));
                Analytics.getInstance().trackEvent(appContext, "OneClickViewAuthFailed", info);
                //授权页登录失败
                if (loginCallback != null) {
                    loginCallback.onResult(false);
                }
                // Only this generic failure branch closes the auth page; the null, empty-token and
                // 200020 branches leave it as it is.
                authnHelper.quitAuthActivity();
                Logger.logWarn(TAG, "processLoginAuth: result code: " + result.getCode());
            }
        }
    };

    /**
     * Maps getOperatorType's 1, 2 or 3 to a fixed display name. Any other value, including the 0
     * returned on failure, maps to the unknown label.
     */
    public static String getOperatorName(Context context) {
        String operatorName;
        switch (getOperatorType(context)) {
            case 1:
                operatorName = "中国移动";
                break;
            case 2:
                operatorName = "中国联通";
                break;
            case 3:
                operatorName = "中国电信";
                break;
            default:
                operatorName = "未知";
                break;
        }
        Logger.logInfo(TAG, "operatorName is " + operatorName);
        return operatorName;
    }

    /**
     * 1: 中国移动, 2: 中国联通, 3: 中国电信; 获取失败时为 0
     */
    public static int getOperatorType(Context context) {
        // Reads operatortype from the SDK's network-type JSON. Any exception, such as a missing
        // key or non-numeric text, is printed and leaves the default 0.
        int operatortype = 0;
        try {
            JSONObject response = AuthnHelper.getInstance(context).getNetworkType(context);
            Logger.logInfo(TAG, "getOperator: " + response.toString());

            operatortype = Integer.parseInt(response.getString("operatortype"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return operatortype;
    }

    private int getNetworkType() {
        int networktype = 0;
        try {
            // Same parse as getOperatorType, but for the networktype key on this instance's
            // helper. Any failure yields 0, which authorize handles like every value other than 1.
            JSONObject response = authnHelper.getNetworkType(appContext);
            networktype = Integer.parseInt(response.getString("networktype"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networktype;
    }

    /**
     * 结束授权页面
     */
    public static void quitAuthPage(Context context) {
        // Needs only a context. It asks the SDK to quit its auth activity, then also finishes the
        // activity ActivityStackManager last recorded as created, if that activity is not already
        // finishing.
        AuthnHelper.getInstance(context.getApplicationContext()).quitAuthActivity();
        Activity activity = ActivityStackManager.getInstance().getCreatedActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    //设置登录按钮的背景
    private void setLoginButtonBackground(Activity activity) {
        // Looks up the view with id 0x4444 in the auth activity and reapplies the login button
        // drawable. A missing view is skipped, and any exception is logged instead of thrown.
        try {
            View fastLoginBtn = activity.findViewById(0x4444);
            if (fastLoginBtn != null) {
                fastLoginBtn.setBackground(ResourceUtils.getDrawable(activity, "evdavan_btn_fast_login_bg"));
            }
        } catch (Exception e) {
            Logger.logWarn(TAG, "fin login button failed", e);
        }
    }

    /**
     * Adds the badge as a separate window over the auth activity, at the bottom end corner. It
     * returns early when a badge is already attached, when the wm_age_rating.json asset is missing
     * or empty, or when parsing fails or yields null.
     */
    private void showAgeRating(final Activity activity) {
        if (ageRatingView != null) {
            return;
        }
        String json = AppUtil.readAsset(activity, "wm_age_rating.json");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        AgeRating ageRating;
        try {
            ageRating = JsonParser.fromJson(json, AgeRating.class);
        } catch (Exception e) {
            e.printStackTrace();
            ageRating = null;
        }
        if (ageRating == null) {
            return;
        }

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ageRatingView = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "lib_view_age_rating"), null);
        ImageView ivAgeRating = ageRatingView.findViewById(ResourceUtils.getViewId(activity, "lib_iv_age_rating"));
        bindAgeRatingImage(activity, ivAgeRating, ageRating);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.format = PixelFormat.RGBA_8888;
        // Not focusable, so key events such as back still reach the auth page underneath.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        windowManager.addView(ageRatingView, lp);
    }

    /**
     * The reference is cleared only after removeView succeeds. If removal throws, the field stays
     * set and showAgeRating keeps skipping new badges.
     */
    private void removeAgeRatingView() {
        try {
            if (windowManager != null && ageRatingView != null) {
                windowManager.removeView(ageRatingView);
                ageRatingView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ratings 8, 12 and 16 have drawables. Any other rating leaves drawableId at 0, and
     * setImageResource(0) leaves the view without an image. Tapping opens the rating's URL in a
     * web container started from the given context.
     */
    private void bindAgeRatingImage(final Context context, ImageView imageView, final AgeRating ageRating) {
        int drawableId = 0;
        switch (ageRating.getRating()) {
            case 8:
                drawableId = ResourceUtils.getDrawableId(context, "lib_age_rating_8");
                break;
            case 12:
                drawableId = ResourceUtils.getDrawableId(context, "lib_age_rating_12");
                break;
            case 16:
                drawableId = ResourceUtils.getDrawableId(context, "lib_age_rating_16");
                break;
        }
        imageView.setImageResource(drawableId);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ActivityContainer.createWebIntentNoRefresh(context, ageRating.getUrl()));
            }
        });
    }
}
