/*
 * Provides the game-facing account API by delegating to the shared main handler from CorePlatform,
 * which holds the current account, device info, login state and registered listeners. Game login
 * runs from loginForGame through a config load and an optional phone-state permission request into
 * doLogin. doLogin either opens the terms screen with loginCallback registered or goes straight to
 * checkInitAndAutoLogin and autoLogin. There a stored account's token is checked, and a failed
 * check falls back to the full login UI. Many user-facing entry points first drop rapid repeat
 * clicks, then require a logged-in account and device info before opening a screen, showing a
 * toast otherwise. Payment, phone binding, validity checks and passport binding hand off to async
 * helpers whose callbacks report back to the game's listeners.
 */
package com.evdavan.sdk.facade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.pay.BasePayManager;
import com.evdavan.pay.PayManager;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.pay.bean.PayUser;
import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.floatwindow.FloatWindowController;
import com.evdavan.sdk.floatwindow.RoleInfoHolder;
import com.evdavan.sdk.lite.LoginHandlerRegistry;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.IdentificationManager;
import com.evdavan.sdk.ui.game.GameSupportWebviewFragment;
import com.evdavan.sdk.ui.game.GameWebFragment;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.EvdavanEmailLoginFragment;
import com.evdavan.sdk.ui.login.ServiceTermsFragment;
import com.evdavan.sdk.ui.login.task.AccountLoginHelper;
import com.evdavan.sdk.ui.login.task.CheckTokenTask;
import com.evdavan.sdk.ui.portal.AccountHomeFragment;
import com.evdavan.sdk.ui.forum.ForumShowFragment;
import com.evdavan.sdk.ui.scanCode.ScanCodeActivity;
import com.evdavan.sdk.ui.setting.AccountManagerFragment;
import com.evdavan.sdk.ui.setting.ActivityPersonCenter;
import com.evdavan.sdk.ui.setting.TortatixPassportFragment;
import com.evdavan.sdk.ui.setting.task.ActivityPassportTasks;
import com.evdavan.sdk.ui.setting.task.CellphoneAuthTasks;
import com.evdavan.sdk.ui.setting.task.SendAuthCodeTask;
import com.evdavan.sdk.ui.setting.task.SettingConfigManager;
import com.evdavan.sdk.util.ClickChecker;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.PermissionHelper;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.util.HashMap;

public class GameCommonImpl implements AccountApi {

    private static final String TAG = "GameCommonI";

    /**
     * Written only by the four-argument loginForGame and read later by doLogin and
     * loginCallback.onStart, so a newer login call changes what an older, still pending flow will
     * use.
     */
    private boolean isAutoLogin;

    /**
     * Context captured by loginForGame so that loginCallback, which receives no context of its
     * own, can continue the login flow after the terms screen.
     */
    private Context mContext;

    /**
     * Replaced on every getValidAccount call and read by notifyValidAccount when ValidAccountTask
     * finishes, so an earlier task still running reports to whichever listener was stored last.
     */
    private EvdavanPlatform.OnValidAccountListener validAccountListener;

    /**
     * Installed as the handler's state listener in doLogin before the terms screen opens. onStart
     * resumes the flow through checkInitAndAutoLogin with the stored mContext and isAutoLogin.
     * onStop only writes a log line and does not notify the login listener.
     */
    private final CorePlatform.StateCallback loginCallback = new CorePlatform.StateCallback() {

        @Override
        public void onStart() {
            checkInitAndAutoLogin(mContext, isAutoLogin);
        }

        @Override
        public void onStop() {
            Logger.logInfo(TAG, "disagree user terms");
        }

    };

    @Override
    public Account getCurrentAccount(Context context) {
        // Passes the handler's account through AccountManager.trimAccountInfo, the same shaping
        // ValidAccountTask applies before reporting an account to the game.
        return AccountManager.trimAccountInfo(CorePlatform.getMainHandler().getAccount(context));
    }

    @Override
    public int getLoginStatus(Context context) {
        return CorePlatform.getMainHandler().getLoginPlatformType(context);
    }

    @Override
    public void setLoginListener(EvdavanPlatform.OnLoginListener loginListener) {
        CorePlatform.getMainHandler().setLoginListener(loginListener);
    }

    @Override
    public void setOnRegisterSuccessListener(EvdavanPlatform.OnRegisterSuccessListener registerListener) {
        CorePlatform.getMainHandler().setRegisterSuccessListener(registerListener);
    }

    @Override
    public void loginForGame(Context context) {
        // The three shorter overloads fill in defaults: a null listener and auto-login enabled
        // unless the caller passes false.
        loginForGame(context, null, true);
    }

    @Override
    public void loginForGame(Context context, boolean isAutoLogin) {
        loginForGame(context, null, isAutoLogin);
    }

    @Override
    public void loginForGame(Context context, EvdavanPlatform.OnLoginListener loginListener) {
        loginForGame(context, loginListener, true);
    }

    @Override
    public void loginForGame(final Context context, final EvdavanPlatform.OnLoginListener loginListener,
                             boolean isAutoLogin) {
        // This check runs before any state is stored, so a call rejected here leaves mContext and
        // isAutoLogin from the previous call untouched.
        if (!CorePlatform.getMainHandler().isInitialized()) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
            return;
        }
        mContext = context;
        this.isAutoLogin = isAutoLogin;
        CorePlatform.getMainHandler().setLoginTipShown(false);

        CorePlatform.getMainHandler().setContext(context);

        // onSuccess and onFail both continue into checkPermissionThenLogin, so a failed config
        // load never blocks login, and the loaded ServerConfig is not read here.
        SettingConfigManager.getInstance().loadConfig(context,
                new SettingConfigManager.ValueCallback<ServerConfig>() {

                    @Override
                    public void onSuccess(ServerConfig config) {
                        checkPermissionThenLogin(context, loginListener);
                    }

                    @Override
                    public void onFail() {
                        checkPermissionThenLogin(context, loginListener);
                    }
                }, true);
    }

    /**
     * Asks for phone-state permission only when EvdavanConfig says it applies and the context is
     * an Activity able to host the request. Otherwise it either stops or logs in directly.
     */
    private void checkPermissionThenLogin(final Context context, final EvdavanPlatform.OnLoginListener listener) {
        if (EvdavanConfig.getInstance().isPhoneStatePermitted(context)) {
            if (context instanceof Activity) {
                PermissionHelper.requestPhoneStatePermission((Activity) context, true,
                        new PermissionHelper.ResultListener() {
                            @Override
                            public void onPermissionResult(boolean isPermitted) {
                                // The permission result is ignored: login proceeds whether the
                                // user granted or denied the request.
                                doLogin(context, listener);
                            }
                        });
            } else if (listener != null) {
                // A non-Activity context cannot show the permission request, so login stops and
                // the listener gets finishLoginProgress(2). With a null listener nothing is
                // reported at all.
                listener.finishLoginProgress(2);
            }
        } else {
            doLogin(context, listener);
        }
    }

    /**
     * Records the loginBegin analytics event, then wires the handler for this flow before choosing
     * between the terms screen and the device-info check.
     */
    private void doLogin(final Context context, final EvdavanPlatform.OnLoginListener loginListener) {
        Analytics.getInstance().onEvent(context, 1, "loginBegin", CommonHelper.emptyUidMap());

        // Platform code 0 marks this game-login path; doEvdavanLogin sets 1 instead.
        CorePlatform.getMainHandler().setPlatformCode((short) 0);
        // The state listener must be in place before the terms screen starts, because its onStart
        // is the only route from that screen back into checkInitAndAutoLogin.
        CorePlatform.getMainHandler().setStateListener(loginCallback);
        CorePlatform.getMainHandler().setLoginListener(loginListener);
        // When login info is present, the terms and privacy screen comes first and auto-login
        // waits for loginCallback. Without it, the flow continues immediately.
        if (CorePlatform.getMainHandler().getLoginInfo() != null) {
            ActivityLogin.startWithTerms(context, ServiceTermsFragment.class,
                    CorePlatform.getMainHandler().getLoginInfo().getTermsInfo(),
                    CorePlatform.getMainHandler().getLoginInfo().getPrivacyInfo());
        } else {
            checkInitAndAutoLogin(context, isAutoLogin);
        }
    }

    private void checkInitAndAutoLogin(Context context, boolean isAutoLogin) {
        // ensureDeviceInfo gates every network step that follows. On failure the user sees the
        // init-error toast and the handler's listeners receive response code 2, and no login UI is
        // shown.
        if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            // Init fail
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
            CorePlatform.getMainHandler().dispatchResponse(context, 2);
        } else {
            // Auto login
            autoLogin(context, isAutoLogin);
        }
    }

    @Override
    public void logoutAccount(Context context) {
        // Does nothing when no account is logged in: no analytics event and no response dispatch.
        Account curAccount = CorePlatform.getMainHandler().getAccount(context);
        if (curAccount != null) {
            HashMap<String, String> map = CommonHelper.getUidMap(context);
            // The logoutSDK event carries the user id map plus a type entry of "3".
            map.put("type", "3");
            Analytics.getInstance().onEvent(context, 1, "logoutSDK", map);

            // The account is cleared before response 5 is dispatched, so listeners reacting to it
            // already see no current account.
            CorePlatform.getMainHandler().clearAccount(context, curAccount);
            CorePlatform.getMainHandler().dispatchResponse(context, 5);
        }
    }

    @Override
    public void startAccountHome(Context context) {
        openAccountHome(context);
    }

    @Override
    public void startAccountManage(final Context context) {
        openAccountManage(context);
    }

    @Override
    public void startChangePassword(final Context context) {
        // Needs both a logged-in account and device info. Each failure shows its own toast, and
        // SendAuthCodeTask starts only when both are present.
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_no_user_login"));
            return;
        } else if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
            return;
        }
        new SendAuthCodeTask(context, account).execute();
    }

    @Override
    public void startAccountForum(final Context context) {
        // Storage permission is requested first. If it is denied the forum does not open and no
        // message is shown.
        PermissionHelper.requestStoragePermission(context, false, new PermissionHelper.ResultListener() {
            @Override
            public void onPermissionResult(boolean isPermitted) {
                if (isPermitted) {
                    openForum(context, "forum_show_normal");
                }
            }
        });
    }

    @Override
    public void startCustomerForum(final Context context) {
        // Same flow as startAccountForum, differing only in the forum_show_customer type passed
        // into the forum fragment.
        PermissionHelper.requestStoragePermission(context, false, new PermissionHelper.ResultListener() {
            @Override
            public void onPermissionResult(boolean isPermitted) {
                if (isPermitted) {
                    openForum(context, "forum_show_customer");
                }
            }
        });
    }

    @Override
    public void startCustomer(final Context context) {
        openCustomerService(context);
    }

    @Override
    public void payment(final Context context, EvdavanOrder order,
                        final EvdavanPlatform.OnPayProcessListener onPayProcessListener) {
        // A call that arrives too soon after the previous one returns silently, and
        // onPayProcessListener is not notified for it.
        if (ClickChecker.isFastClick()) {
            return;
        }
        Account account = CorePlatform.getMainHandler().getAccount(context);
        // Any of three missing inputs aborts payment. Only the missing account gets a toast;
        // missing device info or a null order is just logged, and the listener is never called.
        if (null == account || CorePlatform.getMainHandler().getDeviceInfo(context) == null
            || null == order) {
            if (account == null) {
                ToastUtil.show(context, CommonHelper.getString(context, "lib_no_user_login"));
            }
            Logger.logError(TAG, "not login or no AppInfo or no EvdavanOrder");
            return;
        }
        // 隐藏悬浮窗
        FloatWindowController.getInstance().setVisible(false);
        // PayUser is filled from the current account's id, token and temp flag, and from two
        // values kept in PreferenceManager.
        PayUser payUser = new PayUser();
        payUser.setId(account.getUserId());
        payUser.setToken(account.getToken());
        payUser.setTempAccount(account.isTempAccount());
        payUser.setChannel(PreferenceManager.getInstance().getQrAccountPlatform(context));
        payUser.setVipLevel(PreferenceManager.getInstance().getQrAccountAppId(context));

        // The pay SDK receives two callbacks. Its logout request maps onto the handler's logout,
        // and its result code is forwarded to the game.
        CorePlatform.getMainHandler().getPaySdk(context).startPay(context,
                                                                  order,
                                                                  payUser,
                                                                  new BasePayManager.LogoutListener() {
                                                                      @Override
                                                                      public void onLogout() {
                                                                      CorePlatform
                                                                      .getMainHandler()
                                                                      .logout(context);
                                                                      }
                                                                  },
                                                                  new BasePayManager.ResultListener() {
                                                                      @Override
                                                                      public void onResult(int resultCode) {
                                                                          // Only result code 1 shows the floating window
                                                                          // again. Every other code leaves it hidden from the
                                                                          // start of startPay.
                                                                          if (resultCode == 1) {
                                                                              FloatWindowController
                                                                              .getInstance()
                                                                              .show(context);
                                                                          }
                                                                          // Result codes are passed to the game's listener
                                                                          // unchanged, whatever their value.
                                                                          notifyPayResult(onPayProcessListener,
                                                                                          resultCode);
                                                                      }
                                                                  });
    }

    @Override
    public void setQRCodePayMode(Context context, boolean isOpen) {
        CorePlatform.getMainHandler().getPaySdk(context).setQRCodePayMode(isOpen);
    }

    @Override
    public void doTortatixLogin(Context context) {}

    @Override
    public void doTortatixLogin(Context context, boolean fullscreen) {}

    @Override
    public void doTortatixLogin(final Context context, final EvdavanPlatform.OnLoginListener onLoginListener) {}

    @Override
    public void doEvdavanLogin(final Context context) {
        // null cannot convert to boolean, so this call resolves to the OnLoginListener overload
        // and clears any login listener previously set on the handler.
        doEvdavanLogin(context, null);
    }

    @Override
    public void doEvdavanLogin(final Context context, boolean fullscreen) {
        // Unlike the listener overload, this one leaves the handler's login listener as it was and
        // opens the email login screen via ActivityLogin.start with the fullscreen flag, not
        // ActivityLogin.open.
        if (!CorePlatform.getMainHandler().isInitialized()) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
            return;
        }
        CorePlatform.getMainHandler().setLoginTipShown(false);
        // Platform code 1 marks email login, as opposed to 0 in doLogin.
        CorePlatform.getMainHandler().setPlatformCode((short) 1);
        ActivityLogin.start(context, EvdavanEmailLoginFragment.class, fullscreen);
    }

    @Override
    public void doEvdavanLogin(final Context context, final EvdavanPlatform.OnLoginListener onLoginListener) {
        if (!CorePlatform.getMainHandler().isInitialized()) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
            return;
        }
        CorePlatform.getMainHandler().setLoginTipShown(false);
        CorePlatform.getMainHandler().setPlatformCode((short) 1);
        CorePlatform.getMainHandler().setLoginListener(onLoginListener);
        ActivityLogin.open(context, EvdavanEmailLoginFragment.class);
    }

    @Override
    public void getValidAccount(Context context, EvdavanPlatform.OnValidAccountListener onValidAccountListener) {
        validAccountListener = onValidAccountListener;
        // Without device info the listener is still answered, with null, so the game gets exactly
        // one callback on both branches.
        if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
            notifyValidAccount((Account) null);
        } else {
            new ValidAccountTask(context).execute(new Integer[0]);
        }
    }

    @Override
    public String getExternalInviteUrl(Context context) {
        // Stays null when nobody is logged in, so callers must handle a null return.
        String url = null;
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_toast_not_login"));
        } else {
            // The sign parameter is the device code, the user id and the literal 1 joined by
            // colons. For example, device code abc and user id 42 give sign=abc:42:1.
            url = String.format("http://account.example/m/toApp?sign=%s:%s:%d",
                                "" + CorePlatform.getMainHandler().getDeviceCode(context),
                                "" + account.getUserId(), 1);
        }
        return url;
    }

    @Override
    public boolean isHasBindCellphone(Context context) {
        // The check counts as bound if either the phone or the show-contact-info field is
        // non-empty. A missing account shows a toast and yields false, the same as an unbound one.
        boolean rtnValue = false;
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_toast_not_login"));
        } else if (!StringUtils.isNullOrEmpty(account.getPhone())
                   || !StringUtils.isNullOrEmpty(account.getShowContactInfo())) {
            rtnValue = true;
        }
        return rtnValue;
    }

    @Override
    public boolean isHasBindEmail(Context context) {
        // The result is true only when the account's email is non-empty. It is false, with a
        // toast, when nobody is logged in.
        boolean rtnValue = false;
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_toast_not_login"));
        } else if (!StringUtils.isNullOrEmpty(account.getEmail())) {
            rtnValue = true;
        }
        return rtnValue;
    }

    @Override
    public boolean isHasIdentification(Context context) {
        // Identification counts only when the identification object exists and carries a non-empty
        // real name, matching the test in checkRealNameAndOpen.
        boolean rtnValue = false;
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_toast_not_login"));
        } else if (account.getIdentification() != null
                   && !StringUtils.isNullOrEmpty(account.getIdentification().getRealName())) {
            rtnValue = true;
        }
        return rtnValue;
    }

    @Override
    public void identification(Context context, EvdavanPlatform.OnIdentificationListener identificationListener) {
        // Both listener styles default isForceRealName to false. The flag is handed on to
        // checkRealNameAndOpen, which does not read it.
        identification(context, false, identificationListener);
    }

    @Override
    public void identification(Context context, boolean isForceRealName,
                               EvdavanPlatform.OnIdentificationListener identificationListener) {
        // The two listener kinds are stored in separate LoginManager slots, so setting one does
        // not clear the other.
        LoginManager.getInstance().setIdentificationListener(identificationListener);
        checkRealNameAndOpen(context, isForceRealName);
    }

    @Override
    public void identification(Context context,
                               EvdavanPlatform.OnIdentificationStateListener onIdentificationStateListener) {
        identification(context, false, onIdentificationStateListener);
    }

    @Override
    public void identification(Context context, boolean isForceRealName,
                               EvdavanPlatform.OnIdentificationStateListener onIdentificationStateListener) {
        LoginManager.getInstance().setIdentificationStateListener(onIdentificationStateListener);
        checkRealNameAndOpen(context, isForceRealName);
    }

    /**
     * Opens identification only for a logged-in account without a real name. A missing account and
     * an already identified one each end with their own toast.
     */
    private void checkRealNameAndOpen(Context context, boolean isForceRealName) {
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_toast_not_login"));
        } else if (account.getIdentification() != null
                   && !StringUtils.isNullOrEmpty(account.getIdentification().getRealName())) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_toast_has_realnamed_tips"));
        } else {
            // showIdentification takes no context argument, so the caller's context is pushed into
            // the handler first.
            CorePlatform.getMainHandler().setContext(context);
            IdentificationManager.getInstance().showIdentification();
        }
    }

    @Override
    public void verifyPhoneState(final Context context) {
        // Rapid repeat calls are dropped, and later branches stop after a toast rather than
        // returning a status.
        if (ClickChecker.isFastClick()) {
            return;
        }
        final Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            ToastUtil.show(context, ResourceUtils.getString(context, "lib_no_user_login"));
        } else if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            ToastUtil.show(context, ResourceUtils.getString(context, "lib_init_app_error"));
        } else if (isHasBindCellphone(context)) {
            new CellphoneAuthTasks(context).requestAuthCodeAndOpen(account);
        } else {
            // GM accounts are refused before any network request for the unbound case.
            if (account.isGMAccount()) {
                ToastUtil.show(context, ResourceUtils.getString(context, "lib_verify_gm_failed"));
                return;
            }
            // The account is refreshed from the server with the stored id and token before the
            // binding state is decided again.
            AccountLoginHelper.loginAccount(context, account.getUserId(), account.getToken(),
                    new RequestCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            // The binding check reads the handler's current account through
                            // isHasBindCellphone, not the account argument passed to this
                            // callback.
                            if (isHasBindCellphone(context)) {
                                Intent intent = new Intent();
                                intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
                                intent.putExtra("bind_or_verify_phone", 1);
                                // The broadcast goes through LocalBroadcastManager, so only
                                // receivers registered with it in this process see the value 1
                                // under bind_or_verify_phone.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                ActivityPersonCenter.startPhoneVerify(context);
                            }
                        }

                        @Override
                        public void onFail(int errorCode, String errMsg) {
                            // A failure with an empty message fails silently, with no toast and no
                            // retry.
                            if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.show(context, errMsg);
                            }
                        }
                    });
        }
    }

    /**
     * A missing listener is logged and the result is dropped, with no exception thrown.
     */
    private void notifyValidAccount(Account account) {
        if (validAccountListener != null) {
            validAccountListener.onValidAccount(account);
        } else {
            Logger.logError(TAG, "OnValidAccountListener is null");
        }
    }

    /**
     * Open Account Home
     */
    private void openAccountHome(final Context context) {
        // Rapid repeat clicks are ignored. If nobody is logged in, the full game login starts with
        // auto-login on and no listener, instead of an error.
        if (ClickChecker.isFastClick()) {
            return;
        }
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            loginForGame(context);
        } else if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
        } else {
            Intent intent = ActivityPersonCenter.createIntent(context, AccountHomeFragment.class);
            context.startActivity(intent);
            // Sync and validation start after the screen is launched, so the home screen opens
            // without waiting for them. Sync is given no result callback.
            CorePlatform.getMainHandler().syncAccount(context,
                                                            (CorePlatform.ResultCallback) null);
            CorePlatform.getMainHandler().validateAccount(context);

            // The pressUser event is recorded only on the branch that actually opens the home
            // screen.
            Analytics.getInstance().onEvent(context, 1, "pressUser", CommonHelper.getAccountUidMap(account));
        }
    }

    private void openAccountManage(final Context context) {
        if (ClickChecker.isFastClick()) {
            return;
        }
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            // Same rule as openAccountHome: with no account, the game login flow starts instead of
            // the management screen.
            loginForGame(context);
        } else if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
        } else {
            Intent intent = ActivityPersonCenter.createIntent(context, AccountManagerFragment.class);
            context.startActivity(intent);
        }
    }

    /**
     * Open Forum
     */
    private void openForum(Context context, String forumShowType) {
        // The pressForum event is recorded before the fast-click check, so even ignored repeat
        // clicks are counted.
        Analytics.getInstance().onEvent(context, 1, "pressForum", CommonHelper.getUidMap(context));

        if (ClickChecker.isFastClick()) {
            return;
        }
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            loginForGame(context);
        } else if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
        } else {
            Intent intent = ActivityContainer.createFragmentIntent(context, ForumShowFragment.class);
            // forumShowType tells ForumShowFragment which forum mode to show; the two callers pass
            // forum_show_normal or forum_show_customer.
            intent.putExtra("forum_show_type", forumShowType);
            context.startActivity(intent);
            CorePlatform.getMainHandler().syncAccount(context,
                                                            (CorePlatform.ResultCallback) null);
            CorePlatform.getMainHandler().validateAccount(context);
        }
    }

    /**
     * Open Customer Service
     */
    private void openCustomerService(Context context) {
        if (ClickChecker.isFastClick()) {
            return;
        }
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            // Unlike the account home and forum screens, a missing account here only shows a toast
            // and does not start login.
            ToastUtil.show(context, CommonHelper.getString(context, "lib_no_user_login"));
        } else if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
        } else {
            ThemeApi api = new ThemeApi(context);
            Account currentAccount = CorePlatform.getMainHandler().getAccount(context);
            // Role and server values come from FloatView.KEFUINFO, which setRoleAndServer fills.
            // Before that call, the URL is built from whatever KEFUINFO already holds.
            Intent intent = ActivityContainer.createWebIntent(context,
                                                              api.getCustomerServiceUrl(currentAccount.getUserId() + "",
                                                                    currentAccount.getToken(),
                                                                    FloatView.KEFUINFO.getRoleId(),
                                                                    FloatView.KEFUINFO.getRoleName(),
                                                                    FloatView.KEFUINFO.getServerId(),
                                                                    FloatView.KEFUINFO.getServerName()));
            context.startActivity(intent);
        }
    }

    /**
     * Final step of the game login flow, reached from checkInitAndAutoLogin.
     */
    private void autoLogin(Context context, final boolean isAutoLogin) {
        NetworkUtil util = NetworkUtil.getInstance(context);
        // With no network this method does nothing, so neither login UI nor any listener callback
        // follows.
        if (util.isNetworkAvailable()) {
            Account currentAccount = CorePlatform.getMainHandler().getAccount(context);
            // A stored account is reused only when auto-login is requested. Otherwise, or when
            // nobody is stored, the full login UI starts.
            if (currentAccount != null && isAutoLogin) {
                Analytics.getInstance().onEvent(context, 1, "autoLoginStart", CommonHelper.getUidMap(context));

                LoginHandlerRegistry.getInstance()
                .checkAccountToken(context, currentAccount, true, false,
                                  new LoginStateCallback(context));
            } else {
                LoginManager.getInstance().startLogin(context);
            }
        }
    }

    /**
     * Static so it keeps no reference to the enclosing facade, only to the context captured at
     * construction.
     */
    private static class LoginStateCallback implements CheckTokenTask.Callback {

        private final Context mContext;

        private LoginStateCallback(Context context) {
            mContext = context;
        }

        @Override
        public void onSuccess() {
            // Login success is reported and the account resumed before the Activity check, so both
            // happen even when the floating window is skipped.
            LoginManager.getInstance().reportLoginSuccess(mContext, CommonHelper.token);
            LoginManager.getInstance().resumeCurrentAccount(mContext);
            // A finishing Activity gets no floating window. Other contexts, and Activities still
            // running, do.
            if (mContext instanceof Activity) {
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
            }
            FloatWindowController.getInstance().show(mContext);
        }

        @Override
        public void onFailure(NetworkResult<Object> result) {
            // A failed token check falls back to the full login UI, not to an error callback.
            LoginManager.getInstance().startLogin(mContext);
        }
    }

    /**
     * An inner class, not static, because onPostExecute reports through the facade's
     * notifyValidAccount and therefore its validAccountListener.
     */
    private class ValidAccountTask extends InnerAsyncTask<Integer, Void, Short> {

        private Context mContext;

        public ValidAccountTask(Context context) {
            mContext = context;
        }

        @Override
        protected Short doInBackground(Integer... params) {
            short state = 0;
            // The account comes from the local account database, not from the handler, and is
            // checked only if it has a non-empty token.
            Account curAccount = AccountDbManager.getInstance(mContext).getCurrentLoginAccount();
            ThemeApi api = new ThemeApi(mContext);
            if (curAccount == null || StringUtils.isNullOrEmpty(curAccount.getToken())) {
                state = 0;
            } else {
                NetworkResult<Object> result = api.checkToken(curAccount);
                // Result codes 0 and 12004 both count as valid. For example, a stored account
                // answered with 12004 yields state 1, is set on the handler, and onPostExecute
                // reports it. Any other code yields 0.
                if (result.getCode() == 0
                    || result.getCode() == 12004) {
                    state = 1;

                    // The account must be set here because onPostExecute reads it back through
                    // getAccount rather than from this task.
                    CorePlatform.getMainHandler().setAccount(curAccount);
                } else if (result.getCode() == 10004) {
                    // Stored token rejected: drop the account
                    AccountManager.getInstance().removeAccount(mContext, curAccount);
                    state = 0;
                } else {
                    state = 0;
                }
            }
            return state;
        }

        @Override
        protected void onPostExecute(Short status) {
            super.onPostExecute(status);
            // Only state 1 reports an account, trimmed the same way as getCurrentAccount. All
            // other states report null.
            switch (status) {
                case 1:
                    // Logged
                    notifyValidAccount(AccountManager.trimAccountInfo(CorePlatform.getMainHandler()
                                                                      .getAccount(mContext)));
                    break;
                default:// Not Logged
                    notifyValidAccount((Account) null);
                    break;
            }
        }
    }

    @Override
    public void openPolicyOnWebView(Context context, String url) {
        // Opens the URL in the support web view with type 3, the page title shown, and refresh and
        // back/forward buttons hidden.
        Intent intent = ActivityContainer.createFragmentIntent(context,
                GameSupportWebviewFragment.class);
        intent.putExtra("extra_webview_type", 3);
        intent.putExtra("extra_url_to_load", url);
        intent.putExtra("extra_wether_show_refresh_button", false);
        intent.putExtra("extra_wether_show_next_previous_button", false);
        intent.putExtra("extra_wether_show_web_title", true);
        context.startActivity(intent);
    }

    @Override
    public void setSimulatorLogin(Context context, boolean isEnabled) {
        // The simulator-login setting is stored as the handler's fast-login flag, and
        // isSimulatorLogin reads that same flag back.
        CorePlatform.getMainHandler().setFastLoginEnabled(isEnabled);
    }

    @Override
    public boolean isSimulatorLogin(Context context) {
        return CorePlatform.getMainHandler().isFastLoginEnabled();
    }

    @Override
    public int getQRCodeAccountPlatform(Context context) {
        return CorePlatform.getMainHandler().getManagerCount(context);
    }

    @Override
    public void loadBigRState(Context context, EvdavanPlatform.OnBigRQueryStateListener onBigRQueryStateListener) {
        // Server and role come from RoleInfoHolder at call time. The handler keeps the queried
        // result, and showBigRService reads it later.
        int serverId = RoleInfoHolder.getInstance().getServerId();
        String role = RoleInfoHolder.getInstance().getRoleId();
        CorePlatform.getMainHandler().queryBigRecord(context, serverId, role, onBigRQueryStateListener);
    }

    @Override
    public void showBigRService(Context context) {
        // The web page opens only after loadBigRState has cached a result. Before that, the call
        // just logs.
        if (CorePlatform.getMainHandler().getCachedResult() != null) {
            Intent intent = ActivityContainer.createFragmentIntent(context, GameWebFragment.class);
            intent.putExtra("extra_webview_type", 3);
            intent.putExtra("extra_url_to_load", CorePlatform.getMainHandler().getCachedResult().getUrl());
            intent.putExtra("extra_wether_show_refresh_button", false);
            intent.putExtra("extra_wether_show_next_previous_button", false);
            intent.putExtra("extra_wether_show_web_title", true);
            context.startActivity(intent);
        } else {
            Logger.logInfo(TAG, "No big role status yet");

        }
    }

    @Override
    public String showWmPassport(Context context) {
        String token = null;
        // Reads the token that gameBindWmPassport stores through setToken.
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            Log.i(TAG, "showWmPassport: not login");
        } else {
            // Returns null when nobody is logged in; otherwise returns whatever getToken
            // gives.
            token = CorePlatform.getMainHandler().getToken();
        }

        return token;
    }

    @Override
    public void gameBindWmPassport(final Context context,
                                   final EvdavanPlatform.OnBindWmPassportListener onBindWmPassportListener) {
        // With no logged-in account only a log line is written, and the listener is never called.
        final Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            Log.i(TAG, "gameBindWmPassport: not login");
        } else {
            ActivityPassportTasks.queryPassportInfo(context, new RequestCallback<ActivityWmPassport>() {
                @Override
                public void onSuccess(ActivityWmPassport activityWmPassport) {
                    // Existing passport info is reported straight to the game. Missing info opens
                    // the binding screen, which completes the listener registered with the
                    // handler.
                    if (activityWmPassport != null) {
                        if (onBindWmPassportListener != null) {
                            String wmAccount = activityWmPassport.getWmAccount();
                            // When the passport account name is empty, the passport uid is used
                            // instead, and that value becomes the token showWmPassport returns.
                            if (TextUtils.isEmpty(wmAccount)) {
                                wmAccount = activityWmPassport.getWmUid();
                            }
                            CorePlatform.getMainHandler().setToken(wmAccount);
                            onBindWmPassportListener.onSuccess(wmAccount);
                        }
                    } else {
                        // The listener is parked on the handler before the screen opens, because
                        // the binding screen gets only a Bundle and cannot receive it through the
                        // Intent.
                        CorePlatform.getMainHandler().setBindWmPassportListener(onBindWmPassportListener);
                        Bundle bundle = new Bundle();
                        // The value 2 under wm_passport_from tells TortatixPassportFragment which
                        // entry point opened it.
                        bundle.putShort("wm_passport_from", (short) 2);
                        Intent intent = ActivityPersonCenter.createIntent(context, TortatixPassportFragment.class, bundle);
                        context.startActivity(intent);
                    }
                }

                @Override
                public void onFail(int code, String msg) {
                    // A failed query is only logged, and the game's listener gets no callback.
                    Logger.logWarn(TAG, "gameBindWmPassport: query onFail: " + "code = " + code + " msg = " + msg);
                }
            });
        }
    }

    private void notifyPayResult(EvdavanPlatform.OnPayProcessListener onPayProcessListener, int resultCode) {
        if (onPayProcessListener != null) {
            // resultCode is passed through exactly as the pay SDK produced it.
            onPayProcessListener.finishPayProcess(resultCode);
        } else {
            Logger.logError(TAG, "OnPayProcessListener is null");
        }
    }

    @Override
    public boolean isCurrentAccountTemporary(Context context) {
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            // Unlike the other query methods, this one throws IllegalStateException when nobody is
            // logged in instead of showing a toast.
            throw new IllegalStateException("必须登录后才可调用isCurrentAccountTemporary方法！");
        }
        // An account counts as temporary only when its platform value equals -1.
        return account.getPlatform() == -1;
    }

    @Override
    public void startBindOrChangeBindPhone(Context context) {
        startBindPhone(context);
    }

    @Override
    public void startBindPhone(final Context context) {
        // Shares the GM refusal, account refresh and broadcast-or-verify steps with
        // verifyPhoneState. An already bound phone here ends with a toast instead of the auth-code
        // request.
        if (ClickChecker.isFastClick()) {
            return;
        }
        final Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account == null) {
            ToastUtil.show(context, ResourceUtils.getString(context, "lib_no_user_login"));
        } else if (!CorePlatform.getMainHandler().ensureDeviceInfo(context)) {
            ToastUtil.show(context, ResourceUtils.getString(context, "lib_init_app_error"));
        } else {
            if (account.isGMAccount()) {
                ToastUtil.show(context, ResourceUtils.getString(context, "lib_verify_gm_failed"));
                return;
            }
            if (isHasBindCellphone(context)) {
                ToastUtil.show(context, ResourceUtils.getString(context, "lib_tips_bound_phone"));
                return;
            }
            // Refreshing the account first means the binding decision in onSuccess uses server
            // data, not the possibly stale local copy checked above.
            AccountLoginHelper.loginAccount(context, account.getUserId(), account.getToken(),
                    new RequestCallback<Account>() {
                        @Override
                        public void onSuccess(Account account) {
                            if (isHasBindCellphone(context)) {
                                Intent intent = new Intent();
                                intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
                                intent.putExtra("bind_or_verify_phone", 1);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                ActivityPersonCenter.startPhoneVerify(context);
                            }
                        }

                        @Override
                        public void onFail(int errorCode, String errMsg) {
                            if (!TextUtils.isEmpty(errMsg)) {
                                ToastUtil.show(context, errMsg);
                            }
                        }
                    });
        }
    }

    @Override
    public void setRoleAndServer(Context context, String roleId, String roleName, int serverId, String serverName) {
        // KEFUINFO holds the values that openCustomerService puts into the customer-service URL.
        // PayManager gets the same four values for later orders.
        FloatView.KEFUINFO.setRoleId(roleId);
        FloatView.KEFUINFO.setRoleName(roleName);
        FloatView.KEFUINFO.setServerId(serverId);
        FloatView.KEFUINFO.setServerName(serverName);
        PayManager.getInstance(context).setRoleInfo(roleId, roleName, serverId, serverName);

        HashMap<String, String> uid = CommonHelper.getUidMap(context);
        // The roleLoginSuccess event adds role id and server id to the user id map; role and
        // server names are not sent.
        uid.put("roleid", roleId);
        uid.put("serverid", String.valueOf(serverId));
        Analytics.getInstance().onEvent(context, 1, "roleLoginSuccess", uid);
    }

    @Override
    public void startScanCode(final Context context) {
        final Account account = CorePlatform.getMainHandler().getAccount(context);
        // Scanning starts only for an account marked as the current login account. Otherwise the
        // call returns silently.
        if (account != null && account.isCurrentLoginAccount()) {
            PermissionHelper.requestCameraPermission(context, new PermissionHelper.ResultListener() {
                @Override
                public void onPermissionResult(boolean isPermitted) {
                    if (isPermitted) {
                         // The token is checked again after camera permission is granted, and the
                         // scanner opens only if the check succeeds.
                         CheckTokenTask checkTokenTask = new CheckTokenTask(context, account.getUserId(), account.getToken(),
                                true, false, new CheckTokenTask.Callback() {
                             @Override
                             public void onSuccess() {
                                 ScanCodeActivity.start(context);
                             }

                             @Override
                             public void onFailure(NetworkResult<Object> errorResult) {
                                 ToastUtil.show(context, ResourceUtils.getString(context, "lib_verify_failed"));
                             }
                         });
                        // The loading message and the auto-login flag must be set before execute,
                        // because the task starts running once it is executed.
                        checkTokenTask.setMessage(ResourceUtils.getString(context, "lib_loading_wait_msg"));
                        checkTokenTask.setAutoLogin(false);
                        checkTokenTask.execute(new Integer[0]);
                    }
                }
            });
        }
    }
}
