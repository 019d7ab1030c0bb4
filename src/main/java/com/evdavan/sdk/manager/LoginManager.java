/*
 * Drives sign-in for the SDK from one process-wide instance that holds the identification
 * listeners and a LoginSession. Each loginBy method calls AccountApi and passes the result through
 * onAfterLogin. On code 0 that method stamps and saves the account through AccountManager; on
 * codes 12102 and 12104 it stores a LoginSession for BeforeLoginCheckManager.verifyRealName.
 * autoLogin and autoLoginAndSync check a saved token and refresh the stored account, and the start
 * methods pick which login screen opens. The report methods send login outcomes to Analytics, and
 * the real-name config is kept in SharedPreferences.
 */
package com.evdavan.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.api.AccountApi;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.LoginSession;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.RealNameConfig;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.login.ActivityFastStartAccount;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.ActivityStartAccount;
import com.evdavan.sdk.ui.login.GameActivateFragment;
import com.evdavan.sdk.ui.login.LocalLoginFragment;
import com.evdavan.sdk.ui.login.QrCodeLoginFragment;
import com.evdavan.sdk.ui.login.handler.LoginCallback;
import com.evdavan.sdk.ui.login.handler.OneFastLoginHandler;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.TimeUtil;

import java.util.HashMap;

public class LoginManager {
    /**
     * Both identification listeners are only stored here and handed back by their getters; nothing
     * in this class calls them.
     */
    private EvdavanPlatform.OnIdentificationListener identificationListener;
    private EvdavanPlatform.OnIdentificationStateListener identificationStateListener;

    /**
     * Written only through setLoginInfo, which onAfterLogin calls for codes 12102 and 12104, and
     * null until then; nothing in this class clears it, so a later successful login leaves the
     * earlier session in place.
     */
    private LoginSession loginInfo;

    private static final LoginManager instance = new LoginManager();

    public interface LoginPrecheck {
        boolean check();
    }

    /**
     * Parcelable pair of user id and token; the Parcel constructor reads the strings in the order
     * writeToParcel writes them, so the two must change together.
     */
    public static class LoginTempInfo implements Parcelable {
        public static final Creator<LoginTempInfo> CREATOR = new Creator<LoginTempInfo>() {
            @Override
            public LoginTempInfo createFromParcel(Parcel source) {
                return new LoginTempInfo(source);
            }

            @Override
            public LoginTempInfo[] newArray(int size) {
                return new LoginTempInfo[size];
            }

        };

        private String userId;

        private String token;

        public LoginTempInfo() {

        }

        public LoginTempInfo(Parcel source) {
            userId = source.readString();
            token = source.readString();
        }

        @Override
        public int describeContents() {
            // The parcel holds no file descriptors, hence no special content flags.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userId);
            dest.writeString(token);
        }

        @Override
        public String toString() {
            return "LoginTempInfo [ userId=" + userId + ", token=" + token + "]";
        }

    }

    private LoginManager() {

    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void setIdentificationListener(EvdavanPlatform.OnIdentificationListener identificationListener) {
        this.identificationListener = identificationListener;
    }

    public void setIdentificationStateListener(EvdavanPlatform.OnIdentificationStateListener identificationStateListener) {
        this.identificationStateListener = identificationStateListener;
    }

    public EvdavanPlatform.OnIdentificationListener getIdentificationListener() {
        return identificationListener;
    }

    public EvdavanPlatform.OnIdentificationStateListener getIdentificationStateListener() {
        return identificationStateListener;
    }

    public void setLoginInfo(LoginSession loginInfo) {
        this.loginInfo = loginInfo;
    }

    public LoginSession getLoginInfo() {
        return loginInfo;
    }

    /**
     * Checks a saved token with the server. Code 0 changes nothing locally, 10091 deletes the
     * stored account for userId, and any other code reports autoLoginTokenError. The server result
     * is returned unchanged for the caller to act on.
     */
    public NetworkResult<Object> autoLogin(Context context, long userId, String token) {
        NetworkResult<Object> authResult = new AccountApi(context).validateToken(String.valueOf(userId), token);

        switch (authResult.getCode()) {
            case 0:

                break;
            case 10091:
                AccountManager.getInstance().deleteAccount(context, userId);
                break;
            default:
                Analytics.getInstance().trackEvent(context, "autoLoginTokenError",
                        CommonHelper.getUidMap(context));
                AccountManager.getInstance().removeAccount(context, null);
                break;
        }

        return authResult;
    }

    /**
     * The account is refreshed only after the token is accepted with code 0: from ThemeApi when
     * needAsyncTheme is set, otherwise from the database. A failed fetch or a missing row leaves
     * account null and saves nothing, yet the token result still comes back as success.
     */
    public NetworkResult<Object> autoLoginAndSync(Context context, long userId, String token, boolean needAsyncTheme) {
        NetworkResult<Object> authResult = autoLogin(context, userId, token);

        if (authResult.getCode() == 0) {
            Account account = null;
            if (needAsyncTheme) {
                NetworkResult<Account> accountResult = new ThemeApi(context).fetchAccount(
                        userId + "", token);
                if (accountResult.getCode() == 0) {
                    account = accountResult.getData();
                }

            } else {
                account = AccountDbManager.getInstance(context)
                        .getAccountById(userId);
            }

            if (account != null) {
                // The login time is stamped before saveAccount, so the main handler and the
                // database both get it.
                account.setLastLoginTime(TimeUtil.formatTime(System.currentTimeMillis()));
                AccountManager.getInstance().saveAccount(context, account);
            }
        }

        return authResult;
    }

    public NetworkResult<Account> loginByCredentials(Context context, String userName,
            String password) {
        NetworkResult<Account> result = new AccountApi(context)
                .loginWithPassword(userName, password);
        return onAfterLogin(context, result);
    }

    public NetworkResult<Account> loginByQq(Context context, String accessToken, String expire) {
        NetworkResult<Account> result = new AccountApi(context).loginByQq(
                accessToken, expire);
        return onAfterLogin(context, result);
    }

    public NetworkResult<Account> loginByWeixin(Context context, String weixinCode) {
        NetworkResult<Account> result = new AccountApi(context).loginByWeixin(weixinCode);
        return onAfterLogin(context, result);
    }

    public NetworkResult<Account> loginByWeibo(Context context, String token, String expire) {
        NetworkResult<Account> result = new AccountApi(context).loginByWeibo(
                token, expire);
        return onAfterLogin(context, result);
    }

    public NetworkResult<Account> loginBySms(Context context, String areaCodeId,
            String cellphone) {
        // AccountApi.loginBySms takes the phone number before the area code id, the reverse of
        // this method's parameter order.
        NetworkResult<Account> result = new AccountApi(context).loginBySms(cellphone, areaCodeId);
        return onAfterLogin(context, result);
    }

    public NetworkResult<Account> loginByTortatix(Context context, String code,
            long thirdId) {
        NetworkResult<Account> result = new AccountApi(context).loginByTortatix(code,
                thirdId);
        return onAfterLogin(context, result);
    }

    public NetworkResult<Account> loginByFastSms(Context context, String accessToken) {
        NetworkResult<Account> result = new AccountApi(context).loginByFastSms(accessToken);
        return onAfterLogin(context, result);
    }

    public NetworkResult<Account> resetPasswordByEmail(Context context, String email,
            String newPassword) {
        NetworkResult<Account> result = new AccountApi(context).resetPasswordByEmail(email,
                newPassword);
        // A successful reset goes through onAfterLogin like a login, so the returned account is
        // saved as the current one.
        return onAfterLogin(context, result);
    }

    /**
     * Returns accountResult unchanged after its side effects. On code 0 the data must be non-null:
     * a new account first triggers onRegisterSucceeded, then every successful account gets its
     * last login time and is saved through AccountManager.saveAccount. Other codes save nothing.
     */
    public NetworkResult<Account> onAfterLogin(Context context,
            NetworkResult<Account> accountResult) {
        int code = accountResult.getCode();
        switch (code) {
            case 0:
                Account account = accountResult.getData();
                if (account.isNewLogin()) {
                    CorePlatform.getMainHandler().onRegisterSucceeded(context,
                            account.getPlatform(),
                            true, account);
                }

                account.setLastLoginTime(TimeUtil.formatTime(System.currentTimeMillis()));
                AccountManager.getInstance().saveAccount(context, account);
                break;
            case 12102:
            case 12104:
                // keep the session so the login can be continued after further verification
                Account authResultResultData = accountResult.getData();
                if (authResultResultData != null) {
                    setLoginInfo(new LoginSession(authResultResultData.getUserId(),
                            authResultResultData.getTicket(), authResultResultData.isOversea()));
                }
                break;
            default:
                Logger.logWarn(LoginManager.class.getSimpleName(), "onAfterLogin code"
                        + code);
                break;
        }

        return accountResult;
    }

    public void startLogin(Context context) {
        startLoginPage(context, true);
    }

    /**
     * Platform code 0 opens the start-account screen with autoLogin, or, when fast login is on,
     * the QR-code fragment, to which autoLogin is not passed. Code 1 opens the local login
     * fragment, and any other code opens nothing.
     */
    public void startLoginPage(Context context, boolean autoLogin) {
        switch (CorePlatform.getMainHandler().getPlatformCode()) {
            case 0:

                if (!CorePlatform.getMainHandler().isFastLoginEnabled()) {
                    ActivityStartAccount.start(context, autoLogin);
                } else {
                    ActivityStartAccount.startFragment(context, QrCodeLoginFragment.class);
                }
                break;
            case 1:
                ActivityLogin.startFragment(context, LocalLoginFragment.class);
                break;

            default:
                break;
        }
    }

    /**
     * Builds a handler for the given type and wires its callback; init must run before authorize.
     * Cancelling dispatches response 3 to the main handler. A failed result falls back to the
     * account screen tagged "one_fast_login", using the fast variant for type 2. A success does
     * nothing here.
     */
    public void oneKeyLogin(final Activity context, final boolean showAlert, final int type) {
        OneFastLoginHandler authorizeHandler = new OneFastLoginHandler(type, showAlert);

        authorizeHandler.setLoginCallback(new LoginCallback() {

            @Override
            public void onCancel() {
                CorePlatform.getMainHandler().dispatchResponse(context, 3);
            }

            @Override
            public void onResult(boolean success) {
                if (!success) {
                    if (type == 2) {
                        ActivityFastStartAccount.startWithLoginWay(context, showAlert, false, true,
                                "one_fast_login");
                    } else {
                        ActivityStartAccount.startWithLoginWay(context, showAlert, false, true,
                                "one_fast_login");
                    }
                }
            }
        });
        authorizeHandler.init(context);
        authorizeHandler.authorize();
    }

    public void startAccountLogin(Context context, boolean autoLogin) {
        ActivityStartAccount.startAccount(context, false, autoLogin);
    }

    /**
     * With no current account nothing happens; an account not yet activated opens the activation
     * fragment instead of reporting login success.
     */
    public void resumeCurrentAccount(Context context) {
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account != null) {
            // 如果不是激活状态，跳转到激活页面
            if (!account.getActiveState()) {
                context.startActivity(ActivityContainer.createFragmentIntent(context,
                        GameActivateFragment.class));
            }
            // 激活状态下，登录成功
            else {
                CorePlatform.getMainHandler().onLoginSuccess(context, account);
            }
        }
    }

    public void updateCurrentAccount(Context context, String autoBindTip) {
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account != null) {
            CorePlatform.getMainHandler().onLoginSuccessWithTip(context, account, autoBindTip);
        }
    }

    public void refreshCurrentAccount(Context context) {
        Account account = CorePlatform.getMainHandler().getAccount(context);
        if (account != null) {
            CorePlatform.getMainHandler().onChangeAccount(context, account);
        }
    }

    public void notifyAccountEvent(Context context) {
        CorePlatform.getMainHandler().dispatchResponse(context, 8);
    }

    /**
     * A null context or no current account skips the write; updateLocal true overwrites a stored
     * row, false writes only an account the database lacks.
     */
    public void checkCurrentAccount(Context context, boolean updateLocal) {
        if (context != null) {
            Account curentAccount = CorePlatform.getMainHandler().getAccount(context);
            if (curentAccount != null) {
                // 持久化当前登录账号
                persistAccount(context, curentAccount, updateLocal);
            }
        }
    }

    private void persistAccount(Context context, Account account,
            boolean forceUpdate) {
        // Unless forced, an account the login already stored is left as it is.
        if (forceUpdate || AccountDbManager.getInstance(context).getAccountById(account.getUserId()) == null) {
            AccountManager.getInstance().saveAccount(context, account);
        }
    }

    public void reportLoginSuccess(Context context, String loginWay) {
        // The account type is derived by RequestParams.getPlatformName from the main handler's
        // current account.
        sendLoginSuccessEvent(context, RequestParams.getPlatformName(CorePlatform.getMainHandler().getAccount(context)),
                loginWay);
    }

    public void sendLoginSuccessEvent(Context context, String account_type,
            String login_way) {
        HashMap<String, String> map = CommonHelper.getUidMap(context);
        map.put("type", account_type);
        map.put(CommonHelper.loginWay, login_way);
        // Only one-click logins add the carrier name; calling equals on the constant keeps a null
        // type from throwing.
        if (CommonHelper.oneClick.equals(account_type)) {
            map.put("operator", OneFastLoginHandler.getOperatorName(context));
        }
        Analytics.getInstance().trackEvent(context, "loginSuccessSDK", map);
    }

    public void reportLoginFailure(Context context, String account_type,
            String login_way, NetworkResult<?> networkResult) {
        // The reason is null when there is no result, "network error" for code -1, and otherwise
        // the server's message.
        sendLoginFailEvent(
                context,
                account_type,
                login_way,
                networkResult != null ? networkResult.getCode() == -1 ? "network error"
                        : networkResult.getMessage()
                        : null);
    }

    public void sendLoginFailEvent(Context context, @Nullable String account_type,
            String login_way, String failReason) {
        HashMap<String, String> map = CommonHelper.getUidMap(context);
        map.put("type", account_type);
        map.put(CommonHelper.loginWay, login_way);
        map.put(CommonHelper.error, failReason);
        if (CommonHelper.oneClick.equals(account_type)) {
            map.put("operator", OneFastLoginHandler.getOperatorName(context));
        }
        Analytics.getInstance().trackEvent(context, "loginFailSDK", map);
    }

    /**
     * realNameConfig must be non-null; the two values go out in two separate synchronous commits,
     * tips first and then status.
     */
    public void saveRealNameConfig(Context context, RealNameConfig realNameConfig) {
        Logger.logDebug("cacheRealNameConfig", "thread:" + Thread.currentThread().getName()
                + "; realNameCOnfig=" + realNameConfig);
        android.content.SharedPreferences sp = context.getSharedPreferences(
                "lib_real_name_configs", Context.MODE_PRIVATE);
        sp.edit().putString("tips", realNameConfig.getTips()).commit();
        sp.edit().putInt("status", realNameConfig.getStatus()).commit();
    }

    public RealNameConfig loadRealNameConfig(Context context) {
        RealNameConfig realNameConfig = new RealNameConfig();
        SharedPreferences sp = context.getSharedPreferences(
                "lib_real_name_configs",
                Context.MODE_PRIVATE);
        // Without a saved config, status reads as 0 and tips falls back to the
        // lib_un_enforce_realname_default_tips resource.
        realNameConfig.setStatus(sp.getInt("status", 0));
        realNameConfig.setTips(sp.getString(
                "tips",
                CommonHelper.getString(context, "lib_un_enforce_realname_default_tips")));
        return realNameConfig;
    }
}
