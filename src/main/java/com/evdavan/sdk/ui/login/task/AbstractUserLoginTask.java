/*
 * Runs one login request through requestLogin, which each subclass supplies, and routes the
 * returned NetworkResult by its code in handleResponse. A success hands the Account to
 * onAccountLoggedIn. That method reports the login, then either opens phone binding or, as
 * checkActivityFlag decides, resumes or refreshes the current account. Codes 12102 and 12104 start
 * real-name verification and face detection instead; both can end in completeLogin, which stores
 * the account and makes the same resume-or-refresh choice. Most steps reread the activity through
 * a weak reference and stop when it is gone or finishing.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.LoginSession;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.BeforeLoginCheckManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityStackManager;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.setting.ActivityPersonCenter;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.TimeUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class AbstractUserLoginTask extends ApiRequestTask {

    /**
     * When true, finishIfAllowed leaves the host activity open and onAccountLoggedIn skips the
     * phone-binding branch; it is false until setKeepActivity is called.
     */
    private boolean keepActivity;
    /**
     * Held weakly so the activity can be collected while the request runs; most uses reread it and
     * check isFinishing, because get may return null at any time.
     */
    protected WeakReference<Activity> activityRef;
    /**
     * Set through setAutoLogin; null leaves the decision to the host activity.
     */
    private Boolean autoLogin;

    @Override
    protected void onPostExecute(Object obj) {
        // The cast holds because doInBackground returns runLogin's NetworkResult or null; a null
        // reaches handleResponse and ends in showAccountError.
        handleResponse((NetworkResult<?>) obj);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runLogin(params);
    }

    /**
     * progressMsg and both cancel flags go to ApiRequestTask unchanged; the activity is also kept
     * here, weakly, for the navigation steps after the response.
     */
    AbstractUserLoginTask(Activity context, String progressMsg, boolean cancelable, boolean cancelable2) {
        super(context, progressMsg, cancelable, cancelable2);
        this.activityRef = new WeakReference<Activity>(context);
    }

    protected NetworkResult<Account> runLogin(Object... params) {
        Activity activity = activityRef.get();
        // When the activity is gone or finishing, the request is never sent, and the null result
        // later shows the account error.
        if (activity != null && !activity.isFinishing()) {
            return requestLogin(activity);
        }
        Log.i("AbstractUserLoginTask", "activity is null");
        return null;
    }

    abstract NetworkResult<Account> requestLogin(Activity activity);

    @Override
    protected void handleResponse(NetworkResult<?> network) {
        Context ctx = contextRef.get();
        // Returns before dismissing the loading dialog when the context has been collected, so
        // nothing is shown.
        if (ctx == null) {
            return;
        }

        dismissLoadingDialog();
        // Null comes from runLogin when the activity vanished before the request was made.
        if (network == null) {
            showAccountError();
            return;
        }

        // Routing: -1 toasts the network error and reports failure; 0 is success; 1 and any
        // unlisted code show the server message and report failure; 12102 and 12104 start the
        // verification flows and never call onError.
        switch (network.getCode()) {
            case -1://网络错误
                Logger.logDebug("AbstractUserLoginTask", "HttpResponseCode.NETWORK_ERROR");
                ToastUtil.show(ctx, ResourceUtils.getString(ctx, "lib_login_network_error"));
                onError(network);
                break;

            case 0://请求成功
                Logger.logDebug("AbstractUserLoginTask", "HttpResponseCode.SUCCEED");
                onSuccess(network);
                break;

            case 1:
                Logger.logDebug("AbstractUserLoginTask", "HttpResponseCode.FAILED");
                showErrorMessage(network);
                onError(network);
                break;

            case 12102:
                onReloginRequired();
                break;

            case 12104:
                handleFacialRequired(ctx, network);
                break;

            default://其他错误
                Logger.logDebug("AbstractUserLoginTask", "HttpResponseCode.default");
                showErrorMessage(network);
                onError(network);
                break;
        }
    }

    /**
     * Returns this so the setter can be chained after construction.
     */
    public AbstractUserLoginTask setKeepActivity(boolean keepActivity) {
        this.keepActivity = keepActivity;
        return this;
    }

    /**
     * Decides, in place of the host activity's LoginPrecheck, whether the login resumes the game
     * (true) or only changes the account (false).
     */
    public AbstractUserLoginTask setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
        return this;
    }

    @Override
    protected void onSuccess(NetworkResult<?> network) {
        // A success with no data does nothing: no navigation and no failure report.
        Account account = (Account) network.getData();
        if (account != null) {
            onAccountLoggedIn(account);
        }
    }

    protected void onAccountLoggedIn(final Account account) {

        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            // Resolved once and passed to navigateAfterLogin; the binding branch resolves it again
            // inside openPersonCenter.
            boolean autoLogin = checkActivityFlag(activity);
            onLoginPrepared(activity);
            // Binding opens only when the subclass requires it (true by default), the account
            // reports isSetThirdCellphone, and keepActivity is false; otherwise navigation follows
            // the flag.
            if (isBindingRequired() && account.isSetThirdCellphone() && !keepActivity) {
                openPersonCenter(activity, account);
            } else {
                navigateAfterLogin(activity, account, autoLogin);
            }
        } else {
            Log.i("AbstractUserLoginTask", "activity is null");
            // With no activity to navigate from, the login is cancelled on the main handler under
            // the account's platform name.
            CorePlatform.getMainHandler().cancelLogin(RequestParams.getPlatformName(account), CommonHelper.user);
        }
    }

    /**
     * Default success report; OneClickLoginTask replaces it with its own event.
     */
    protected void onLoginPrepared(Activity activity) {
        LoginManager.getInstance().reportLoginSuccess(activity, CommonHelper.user);
    }

    /**
     * Precedence is the setAutoLogin value, then LoginPrecheck.check() on the activity, then true.
     * Example: setAutoLogin(false) with a LoginPrecheck activity whose check returns true gives
     * false. A null activity, as retryLogin can pass, gives true unless setAutoLogin was called.
     */
    protected boolean checkActivityFlag(Activity activity) {
        if (autoLogin != null) {
            return autoLogin;
        }
        return (activity instanceof LoginManager.LoginPrecheck)
                ? ((LoginManager.LoginPrecheck) activity).check()
                : true;
    }

    protected void navigateAfterLogin(Activity activity, Account account, boolean autoLogin) {
        if (autoLogin) {
            openCenter(activity);
        } else {
            finishLogin(activity);
        }
    }

    /**
     * Subclasses return false to skip the phone-binding branch, as PasswordLoginTask does.
     */
    protected boolean isBindingRequired() {
        return true;
    }

    protected void openPersonCenter(Activity activity, Account account) {
        // The flag is resolved again and handed to the binding screen; the activity then finishes,
        // since the caller only gets here with keepActivity false.
        ActivityPersonCenter.startPhoneBinding(activity, checkActivityFlag(activity));
        finishIfAllowed();
    }

    protected void openCenter(Activity activity) {
        LoginManager.getInstance().resumeCurrentAccount(activity);
    }

    protected void finishLogin(Activity activity) {
        LoginManager.getInstance().refreshCurrentAccount(activity);
    }

    @Override
    protected void onError(NetworkResult<?> network) {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            // A null login type suppresses the failure report; nothing else is done on error here.
            String loginType = getLoginType();
            if (loginType != null) {
                LoginManager.getInstance().reportLoginFailure(activity, loginType, CommonHelper.user, network);
            }
        } else {
            Log.i("AbstractUserLoginTask", "activity is null");
        }

    }

    @Override
    protected final void onReloginRequired() {
        super.onReloginRequired();
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            startVerification(activity);
        } else {
            Log.i("AbstractUserLoginTask", "activity is null");
        }
    }

    protected void startVerification(final Activity activity) {
        // Sets the pending session's login type to CommonHelper.login before verification begins.
        LoginManager.getInstance().getLoginInfo().setLoginType(CommonHelper.login);

        BeforeLoginCheckManager.getInstance().startRealNameVerify(activity, checkActivityFlag(activity), new BeforeLoginCheckManager.LoginResultListener() {
            @Override
            public void onLoginSuccess(final Account account) {
                // The listener is cleared before completing, so the manager holds no reference to
                // this task once the login is done.
                BeforeLoginCheckManager.getInstance().setResultListener(null);
                completeLogin(activity, account);
            }

            @Override
            public void onLoginResult(NetworkResult<Account> networkResult) {
                if (networkResult != null) {
                    // 12104 switches to face detection and clears the listener; any other result
                    // with a message is only toasted, and the listener stays registered for a
                    // later result.
                    if (networkResult.getCode() == 12104) {
                        BeforeLoginCheckManager.getInstance().setResultListener(null);
                        handleFacialRequired(activity, networkResult);
                    } else if (networkResult.getMessage() != null) {
                        ToastUtil.show(activity, networkResult.getMessage());
                    }
                }
            }
        });
    }

    private void completeLogin(Context context, final Account account) {
        // Clears the pending session first; verifyFacial reads that session, so this step must
        // come after the face check has used it.
        LoginManager.getInstance().setLoginInfo(null);
        if (account.isNewLogin()) {
            CorePlatform.getMainHandler().onRegisterSucceeded(context, account.getPlatform(), true, account);
        }
        // Stamps the current time as the last login before saving, so the stored account records
        // this login.
        account.setLastLoginTime(TimeUtil.formatTime(System.currentTimeMillis()));
        AccountManager.getInstance().saveAccount(context, account);

        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            onLoginPrepared(activity);
            // Same resume-or-refresh choice as navigateAfterLogin, but called directly, so the
            // phone-binding branch and subclass overrides of navigateAfterLogin are not applied.
            if (checkActivityFlag(activity)) {
                openCenter(activity);
            } else {
                finishLogin(activity);
            }
        } else {
            Log.i("AbstractUserLoginTask", "activity is null");
            CorePlatform.getMainHandler().cancelLogin(RequestParams.getPlatformName(account), CommonHelper.user);
        }
    }

    protected void handleFacialRequired(Context context, NetworkResult<?> network) {
        // The data is cast to Account; the server's message and the account's facial ticket are
        // passed to the face check.
        final Account account = (Account) network.getData();
        BeforeLoginCheckManager.getInstance().checkBeforeLogin(context, network.getMessage(), account.getFacialTicket(), new BeforeLoginCheckManager.FaceDetectListener() {
            @Override
            public void onDetected(final String faceToken, final byte[] image) {
                Logger.logInfo("AbstractUserLoginTask", "onNeedFacial:onSuccess: " + faceToken);

                // Detection is stopped before the network check so it is not left running while
                // the face is verified.
                BeforeLoginCheckManager.getInstance().stopFaceDetect();

                verifyFacial(context, account, faceToken, image);
            }

            @Override
            public void onCancel() {
                // Cancelling drops the pending session and hands control to retryLogin.
                LoginManager.getInstance().setLoginInfo(null);
                retryLogin(context);
                Logger.logWarn("AbstractUserLoginTask", "onNeedFacial:onUserCancel");
            }
        });
    }

    protected void retryLogin(Context context) {
        // Resolved before finishAll, which may finish the activity; the weak reference may already
        // be empty, which makes the flag true unless setAutoLogin was called.
        boolean autoLogin = checkActivityFlag(activityRef.get());
        ActivityStackManager.getInstance().finishAll();
        LoginManager.getInstance().startLoginPage(context, autoLogin);
    }

    private void verifyFacial(final Context context, final Account account, final String faceToken, final byte[] image) {
        final LoginSession session = LoginManager.getInstance().getLoginInfo();
        // The pending session supplies the user id and ticket, and the account supplies the facial
        // ticket; the face token and image come from the detector.
        AccountRequestHelper.checkFacialInfo(context,
                session.getUserId(),
                session.getTicket(),
                account.getFacialTicket(),
                faceToken,
                "avatar",
                image,
                new RequestCallback<Account>() {
                    @Override
                    public void onSuccess(Account result) {
                        Logger.logInfo("AbstractUserLoginTask", "checkFacialInfo:onSuccess: ");
                        Analytics.getInstance().trackEvent(context, "evdavanFaceSDKSuccess", RequestParams.getContextUidMap(context));
                        ToastUtil.show(context, ResourceUtils.getString(context, "lib_tips_fas_check_passed"));
                        // A null account after a passed check only shows the success toast.
                        if (result != null) {
                            completeLogin(context, result);
                        }
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        Logger.logWarn("AbstractUserLoginTask", "checkFacialInfo:onFail: ");
                        HashMap<String, String> dict = RequestParams.getUidMapFromId(account.getUserId());
                        dict.put("msg", errorMsg);
                        Analytics.getInstance().trackEvent(context, "evdavanFaceSDKFail", dict);
                        switch (errorCode) {
                            // 12102 restarts real-name verification through onReloginRequired, as
                            // handleResponse does.
                            case 12102:
                                onReloginRequired();
                                break;
                            default:
                                // Any other failure drops the session and reopens the login page
                                // with the same resume flag, then toasts a non-empty error
                                // message.
                                LoginManager.getInstance().setLoginInfo(null);
                                LoginManager.getInstance().startLoginPage(context, checkActivityFlag(activityRef.get()));
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    ToastUtil.show(context, errorMsg);
                                }
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Only the host activity is finished here; OneClickLoginTask also closes its auth activity.
     */
    void finishIfAllowed() {
        if (!keepActivity && activityRef.get() != null) {
            activityRef.get().finish();
        }
    }

    /**
     * Returning null skips the failure report in onError.
     */
    abstract String getLoginType();

    protected boolean getKeepActivity() {
        return keepActivity;
    }
}
