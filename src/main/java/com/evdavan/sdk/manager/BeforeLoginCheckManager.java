/*
 * Gates a login behind a face check. checkBeforeLogin shows a terms dialog until the user agrees,
 * then asks for the camera permission, initialises FasSDK once and starts detection with the given
 * token. Two flags on the singleton remember the agreement and the SDK initialisation for the life
 * of the process, so later calls skip those steps. Detection failures and user closes open an
 * error dialog whose retry goes through verifyRealName, which fetches a fresh token for the
 * session held by LoginManager before detecting again. Each step also reports an Analytics event.
 */
package com.evdavan.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.FaceVerifyInfo;
import com.evdavan.sdk.bean.LoginSession;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.ui.login.ActivityRealName;
import com.evdavan.sdk.ui.login.TermsClickListener;
import com.evdavan.sdk.ui.login.TermsDialogFragment;
import com.evdavan.sdk.ui.login.task.AccountRequestHelper;
import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.PermissionHelper;
import com.evdavan.sdk.util.ResourceUtils;
import com.wellevia.fas.DetectCallback;
import com.wellevia.fas.FasSDK;
import com.wellevia.fas.InitCallback;
import com.wellevia.fas.OnUserCloseDetectCallback;

import java.util.HashMap;

public class BeforeLoginCheckManager {

    /**
     * Set only in onAgree; disagreeing leaves it false, so the terms dialog shows again on the
     * next check.
     */
    private boolean termsAgreed;
    /**
     * Set only in onInitSuccess; after a failed init it stays false, and the next initFaceSdk call
     * runs init again.
     */
    private boolean faceSdkInitialized;

    private LoginResultListener resultListener;

    public interface FaceDetectListener {
        void onDetected(String token, byte[] bytes);

        void onCancel();
    }

    public interface LoginResultListener {
        void onLoginSuccess(Account account);

        void onLoginResult(NetworkResult<Account> authResult);
    }

    private BeforeLoginCheckManager() {

    }

    private static final BeforeLoginCheckManager INSTANCE = new BeforeLoginCheckManager();

    public static BeforeLoginCheckManager getInstance() {
        return INSTANCE;
    }

    /**
     * 启动实名认证
     */
    public void startRealNameVerify(Context context, boolean needResp, LoginResultListener listener) {
        // Replaces any listener set earlier; this class never invokes it, it only stores it for
        // getResultListener.
        this.resultListener = listener;
        ActivityRealName.start(context, needResp, true);
    }

    public void setResultListener(LoginResultListener listener) {
        this.resultListener = listener;
    }

    public LoginResultListener getResultListener() {
        return resultListener;
    }

    /**
     * context must be an Activity, because the dialog is shown through its FragmentManager.
     * listener gets onDetected after a successful scan, or onCancel when the user declines the
     * terms or cancels an error dialog.
     */
    public void checkBeforeLogin(final Context context, String termsUrl, final String token, final FaceDetectListener listener) {

        if (!termsAgreed) {
            TermsDialogFragment dialogFragment = TermsDialogFragment.newInstance(context, termsUrl);

            dialogFragment.setTermsListener(new TermsClickListener() {
                @Override
                public void onAgree(View v) {
                    termsAgreed = true;
                    requestFacePermission(context, token, listener);
                    Analytics.getInstance().trackEvent(context, "clickAgreeFaceAlert",
                            RequestParams.getLoginUidMap(context));
                }

                @Override
                public void onDisagree(View v) {
                    Analytics.getInstance().trackEvent(context, "clickDisAgreeFaceAlert",
                            RequestParams.getLoginUidMap(context));
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });

            dialogFragment.show(((Activity) context).getFragmentManager(), "facial_terms_dialog");
            Analytics.getInstance().trackEvent(context, "showFaceAlert",
                    RequestParams.getLoginUidMap(context));
        } else {
            Logger.logInfo(BeforeLoginCheckManager.class.getSimpleName(), "agreed terms");
            requestFacePermission(context, token, listener);
        }
    }

    private void requestFacePermission(final Context context, final String token,
            final FaceDetectListener listener) {
        Analytics.getInstance().trackEvent(context, "requestFacePermissionStart",
                RequestParams.getLoginUidMap(context));
        // Only a granted permission moves on; on denial the callback ends here and listener
        // receives neither onDetected nor onCancel.
        PermissionHelper.requestCameraPermission(context, (isPermitted) -> {
            if (isPermitted) {
                Analytics.getInstance().trackEvent(context, "requestFacePermissionSuccess",
                        RequestParams.getLoginUidMap(context));
                initFaceSdk(context, token, listener);
            }
        });
    }

    public void initFaceSdk(final Context context, final String token,
            final FaceDetectListener listener) {

        // After a successful init, detection starts at once without a second init.
        if (faceSdkInitialized) {
            startFaceDetect(context, token, listener);
            return;
        }

        // The SDK's debug output follows the Logger switch.
        FasSDK.setDebug(Logger.isEnabled());

        FasSDK.init(context, "YOUR_FAS_APP_ID",
                "YOUR_FAS_PRIVATE_KEY", new InitCallback() {
                    @Override
                    public void onInitSuccess() {
                        faceSdkInitialized = true;
                        startFaceDetect(context, token, listener);
                        Analytics.getInstance().trackEvent(context, "initFaceSDKSuccess",
                                RequestParams.getLoginUidMap(context));
                        Logger.logInfo(BeforeLoginCheckManager.class.getSimpleName(), "onInitSuccess: ");
                    }

                    @Override
                    public void onInitFailed(int i, String s) {
                        // A failed init only reports the SDK message to Analytics and the log;
                        // detection does not start and listener is not called.
                        HashMap<String, String> loginUidMap = RequestParams.getContextUidMap(context);
                        loginUidMap.put("msg", s);
                        Analytics.getInstance().trackEvent(context, "initFaceSDKFail",
                                loginUidMap);
                        Logger.logError(BeforeLoginCheckManager.class.getSimpleName(), "onInitSuccess: code = " + i + " -- failedMsg" + s);
                    }
                });
        Analytics.getInstance().trackEvent(context, "initFaceSDKBegin",
                RequestParams.getLoginUidMap(context));
    }

    public void startFaceDetect(final Context context, final String token,
            final FaceDetectListener listener) {
        Logger.logInfo(BeforeLoginCheckManager.class.getSimpleName(), "startDetect:");

        // The callback's token parameter shadows this method's token, so onDetected passes on the
        // value FasSDK returns.
        FasSDK.startDetect(token, new DetectCallback() {
            @Override
            public void onSuccess(String token, byte[] bytes) {
                Log.i(BeforeLoginCheckManager.class.getSimpleName(), "onSuccess: ");
                Analytics.getInstance().trackEvent(context, "callBackFaceSDKSuccess",
                        RequestParams.getLoginUidMap(context));
                if (listener != null) {
                    listener.onDetected(token, bytes);
                }
            }

            @Override
            public void onFailed(int i, String s) {
                // Detection is closed before the dialog opens, so a retry starts a new detection
                // from verifyRealName instead of resuming this one.
                stopFaceDetect();

                // The resource string is formatted with the SDK message first and the code second,
                // so its placeholders must follow that order.
                String errorMsg = String.format(ResourceUtils.getString(context, "lib_tips_fas_error_message"), s, i);
                Log.w(BeforeLoginCheckManager.class.getSimpleName(), "startDetect: onFailed: " + i + "---" + s);
                HashMap<String, String> loginUidMap = RequestParams.getLoginUidMap(context);
                loginUidMap.put("msg", s);
                Analytics.getInstance().trackEvent(context, "callBackFaceSDKFail",
                        loginUidMap);
                // Codes 25000 and 25001 get a dialog with only a cancel button; every other code
                // offers a retry.
                switch (i) {
                    case 25000:
                    case 25001:
                        showFaceErrorDialog(context, errorMsg, false, listener);
                        break;
                    default:
                        showFaceErrorDialog(context, errorMsg, true, listener);
                        break;

                }
            }
        }, new OnUserCloseDetectCallback() {
            @Override
            public void onUserCloseDetect() {
                Log.e(BeforeLoginCheckManager.class.getSimpleName(), "onUserCloseDetect: ");
                // Closing the scan is treated as retryable and shows a fixed resource message
                // instead of SDK text.
                showFaceErrorDialog(context, ResourceUtils.getString(context, "lib_tips_fas_error_retry_message"), true, listener);
            }
        });
        Analytics.getInstance().trackEvent(context, "openFaceView",
                RequestParams.getLoginUidMap(context));
    }

    public void stopFaceDetect() {
        FasSDK.closeDetect();
    }

    /**
     * With needRetry true this builds a two-button CONFIRM dialog (retry, cancel). With false it
     * builds a one-button ALERT whose single button uses the cancel text and cancel action. Cancel
     * closes detection and then calls listener.onCancel.
     */
    private void showFaceErrorDialog(final Context context, String message, boolean needRetry, final FaceDetectListener listener) {
        String positive = ResourceUtils.getString(context, "lib_tips_fas_error_btn_retry");
        String negative = ResourceUtils.getString(context, "lib_tips_fas_error_btn_cancel");
        AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(context, ResourceUtils.getStyleId(context, "LibDialog"));
        builder.setAlertMessage(message);

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopFaceDetect();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        };

        if (needRetry) {
            builder.setTypeValue(AlertTitleDialog.TypeValue.CONFIRM);
            builder.setPositiveButton(positive, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.getInstance().trackEvent(context, "clickAgainFaceSDK",
                            RequestParams.getLoginUidMap(context));
                    // Retry does not reuse the old token; verifyRealName asks the server for a new
                    // one first.
                    verifyRealName(context, listener);
                }
            });
            builder.setNegativeButton(negative, cancelListener);
        } else {
            builder.setTypeValue(AlertTitleDialog.TypeValue.ALERT);
            builder.setPositiveButton(negative, cancelListener);
        }
        AlertTitleDialog dialog = builder.create();
        // Under fast login the dialog window takes the style from ActivityThemeUtils.
        if (EvdavanConfig.getInstance().checkFastLogin(context)) {
            ActivityThemeUtils.applyWindowStyle(dialog.getWindow());
        }
        dialog.show();
    }

    /**
     * Needs LoginManager's session to be set, as onAfterLogin does for codes 12102 and 12104; with
     * no session the getUserId call throws NullPointerException. On success the returned token
     * starts a new detection. A fail code of -1 gives a retryable dialog; any other code gives a
     * cancel-only one.
     */
    public void verifyRealName(final Context context, final FaceDetectListener listener) {
        LoginSession session = LoginManager.getInstance().getLoginInfo();
        AccountRequestHelper.requestFacialInit(context, session.getUserId(), session.getTicket(), new RequestCallback<FaceVerifyInfo>() {
            @Override
            public void onSuccess(FaceVerifyInfo result) {
                startFaceDetect(context, result.getToken(), listener);
            }

            @Override
            public void onFail(int code, String msg) {
                switch (code) {
                    case -1:
                        showFaceErrorDialog(context, msg, true, listener);
                        break;

                    default:
                        showFaceErrorDialog(context, msg, false, listener);
                        break;
                }
            }
        });

    }
}
