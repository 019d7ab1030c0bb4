/*
 * Keeps the SDK's process-wide session state in one eagerly created singleton: the application
 * context, device info from preferences, the current account and token, login flags and listeners.
 * Login, account-change, logout, cancel and hide outcomes go through dispatchResponseWithMessage.
 * It first runs the side effects for each code, such as the network session state, clearing the
 * forum cache, hiding the float window and toasts. It then forwards the code to the login and
 * lite-login listeners and, on success, runs the account check. The account, device info, carrier
 * and APK channel are each loaded lazily and then cached in fields. Background tasks sync system
 * messages and verify the account, and queryBigRecord keeps a single-entry result cache. init must
 * run before cancelLogin, which uses the application context that only init stores.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evdavan.pay.BasePayManager;
import com.evdavan.pay.PayManager;
import com.evdavan.pay.storage.StorageDirs;
import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AppInfo;
import com.evdavan.sdk.bean.LoginInfo;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.QueryResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.db.ChatDbManager;
import com.evdavan.sdk.floatwindow.FloatWindowController;
import com.evdavan.sdk.lite.OnLiteLoginStateListener;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.ForumCacheManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.ActivityStackManager;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.util.AppUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.PermissionHelper;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CorePlatform {

    /**
     * Set only by init, as the application context, and used by cancelLogin; it stays null until
     * init has run.
     */
    private Context appContext;
    /**
     * Created when the class loads; getInstance and getMainHandler both return this same object.
     */
    private static final CorePlatform instance = new CorePlatform();

    private boolean initialized;
    private LoginInfo loginInfo;

    public static CorePlatform getInstance() {
        return instance;
    }

    /**
     * Returns the same singleton as getInstance.
     */
    public static CorePlatform getMainHandler() {
        return instance;
    }

    /**
     * The carrier value -1 tells getCarrier that the carrier has not been read yet.
     */
    private CorePlatform() {
        platformCode = 0;
        initialized = false;
        loginSucceeded = false;
        loginTipShown = false;
        carrier = -1;
    }

    private AppInfo deviceInfo;
    private Account account;
    private String token;
    private OnLiteLoginStateListener liteLoginStateListener;
    private EvdavanPlatform.OnLoginListener loginListener;
    private EvdavanPlatform.OnRegisterSuccessListener registerSuccessListener;
    private EvdavanPlatform.OnBindWmPassportListener bindWmPassportListener;
    private boolean loginSucceeded;
    private boolean loginTipShown;
    private int carrier;
    private String apkChannel;
    private short platformCode;
    /**
     * Held weakly, so getContext returns null before setContext runs or once the referenced
     * context has been garbage collected.
     */
    private WeakReference<Context> contextRef2;

    private StateCallback stateListener;

    /**
     * Logs an error on each call that finds the flag false; only setInitialized changes the flag,
     * and init does not set it.
     */
    public boolean isInitialized() {
        if (!initialized) {
            Log.e("CorePlatform", "EvdavanPlatform is not init success");
        }
        return initialized;
    }

    public void setInitialized(boolean flag) {
        initialized = flag;
    }

    /**
     * Keeps only the application context, so an Activity passed here is not retained, and checks
     * storage writability only when the required permissions are already granted.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();

        ActivityStackManager.getInstance().registerLifecycleCallbacks(context);

        if (PermissionHelper.hasPermissions(context)) {
            StorageDirs.checkWritable();
        }
    }

    /**
     * Sends the distributor activation event at most once per install, since a flag is persisted
     * after sending. With no APK channel the flag is not saved, so a later call tries again.
     */
    public void activate(Context context) {
        String apkSignChannel = getApkSignChannel(context);
        if (PreferenceManager.getInstance().getActivated(context)) {
            Logger.logInfo("CorePlatform", "activate: activated");
        } else {
            if (!TextUtils.isEmpty(apkSignChannel)) {
                HashMap<String, String> hashMap = RequestParams.emptyMap();
                hashMap.put("distributorId", apkSignChannel);
                hashMap.put("source", RequestParams.douyinValue);
                Analytics.getInstance().trackEvent(context, "mediaDistributorActivate", hashMap);
                PreferenceManager.getInstance().saveActivated(context, true);
            }
        }
    }

    public void setContext(Context ctx) {
        contextRef2 = new WeakReference<>(ctx);
    }

    public Context getContext() {
        return (contextRef2 != null) ? contextRef2.get() : null;
    }

    // Reads the distribution channel from the APK signature block once and caches it.
    private String getApkSignChannel(Context context) {

        String channel = null;

        // An empty cached value counts as not cached. When the signature block gives no channel,
        // the block is read again on every call.
        if (!TextUtils.isEmpty(apkChannel)) {
            channel = apkChannel;
        } else {
            long startTime = System.currentTimeMillis();

            JSONObject jsonResult = AppUtil.readApkSignInfo(context);
            Logger.logDebug("CorePlatform", "getApkSignChannel: time = " + (System.currentTimeMillis() - startTime));

            if (jsonResult != null) {
                // optString returns an empty string when the key is missing, so the cache ends up
                // empty and the read is repeated next time.
                channel = jsonResult.optString("meta_umeng_channel");
                Logger.logInfo("CorePlatform", "getApkSignChannel: " + jsonResult.toString());
            }
            apkChannel = channel;
        }

        return channel;
    }

    public void setStateListener(StateCallback stateCallback) {
        stateListener = stateCallback;
    }

    public void notifyStart() {
        if (stateListener != null) {
            stateListener.onStart();
        }
    }

    public void notifyStop() {
        if (stateListener != null) {
            stateListener.onStop();
        }
    }

    /**
     * Stores deviceCode as appId, deviceName as appKey and deviceStatus as channelId, reusing the
     * cached object. It persists them so that ensureDeviceInfo can reload them in a later process.
     */
    public void saveDeviceInfo(Context context, int deviceCode, String deviceName, int deviceStatus) {
        if (deviceInfo == null) {
            deviceInfo = new AppInfo();
        }
        deviceInfo.setAppId(deviceCode);
        deviceInfo.setAppKey(deviceName);
        deviceInfo.setChannelId(deviceStatus);
        PreferenceManager.getInstance().saveAppInfo(context, deviceInfo);
    }

    public AppInfo getDeviceInfo(Context context) {
        ensureDeviceInfo(context);
        return deviceInfo;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo1) {
        loginInfo = loginInfo1;
    }

    /**
     * Each of these three getters falls back to 0 or an empty string when the context is null or
     * nothing was ever saved.
     */
    public int getDeviceCode(Context context) {
        return ensureDeviceInfo(context) ? deviceInfo.getAppId() : 0;
    }

    public String getDeviceName(Context context) {
        return ensureDeviceInfo(context) ? deviceInfo.getAppKey() : "";
    }

    public int getDeviceStatus(Context context) {
        return ensureDeviceInfo(context) ? deviceInfo.getChannelId() : 0;
    }

    /**
     * Loads device info from preferences only while the cache is empty, so a failed load is
     * retried on the next call. A null context returns false without touching the cache.
     */
    public boolean ensureDeviceInfo(Context context) {
        boolean flag = false;
        if (context == null) {
            Logger.logError("CorePlatform", "context is null");
        } else {
            if (deviceInfo == null) {
                deviceInfo = PreferenceManager.getInstance().loadAppInfo(context);
            }
            if (deviceInfo != null) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * The database is queried only while the cached field is null, so after setAccount(null) the
     * next call reads the current login account from the database again.
     */
    public synchronized Account getAccount(Context context) {
        if (account == null) {
            account = AccountDbManager.getInstance(context).getCurrentLoginAccount();
        }

        return Account.newAccount(account);
    }

    /**
     * Reads the last login account from the database on every call and leaves the cached account
     * unchanged.
     */
    public Account loadStoredAccount(Context context) {
        return Account.newAccount(AccountDbManager.getInstance(context).getLastLoginAccount());
    }

    // 0 when there is no account or its platform is not listed below.
    public int getLoginPlatformType(Context context) {
        int loginType = 0;
        Account account1 = getAccount(context);
        if (account1 != null) {
            // Platform -1 maps to 2, and platforms 0 to 3 and 13 map to 1. For example, platform
            // 13 gives 1 and platform 7 gives 0.
            switch (account1.getPlatform()) {
                default:
                    break;

                case -1:
                    loginType = 2;
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                case 13:
                    loginType = 1;
                    break;
            }
        }

        return loginType;
    }

    /**
     * An account whose platform is not in the switch above counts as logged out here, even if an
     * account exists.
     */
    public boolean isLoggedIn(Context context) {
        return getLoginPlatformType(context) != 0;
    }

    /**
     * Set true by the first login-success dispatch; nothing in this class resets it, including
     * logout.
     */
    public boolean hasLoginSucceeded() {
        return loginSucceeded;
    }

    public synchronized void setAccount(Account account1) {
        account = account1;
    }

    public void setToken(String s) {
        token = s;
    }

    public String getToken() {
        return token;
    }

    public void setLoginListener(EvdavanPlatform.OnLoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public void setRegisterSuccessListener(EvdavanPlatform.OnRegisterSuccessListener registerSuccessListener1) {
        registerSuccessListener = registerSuccessListener1;
    }

    /**
     * Always tracks New_Login, adds the distributor login event only when the APK has a channel,
     * then passes platformCode and isReg to the register listener. The platformCode parameter
     * hides the field and is not stored.
     */
    public void onRegisterSucceeded(Context context, short platformCode, boolean isReg, Account account1) {
        Logger.logDebug("CorePlatform", "onRegisterSucceeded\uff1a " + platformCode);
        Analytics.getInstance().trackEvent(context, "New_Login", CommonHelper.getAccountUidMap(account1));
        String apkSignChannel = getApkSignChannel(context);
        if (!TextUtils.isEmpty(apkSignChannel)) {
            HashMap<String, String> hashMap = RequestParams.getAccountUidMap(account1);
            hashMap.put("distributorId", apkSignChannel);
            hashMap.put("source", RequestParams.douyinValue);
            Analytics.getInstance().trackEvent(context, "newMediaDistributorLogin", hashMap);
        }

        if (registerSuccessListener != null) {
            registerSuccessListener.onRegisterSucceeded(platformCode, isReg);
        } else {
            Logger.logDebug("LoginManager", "onRegisterSucceeded is null!");
        }
    }

    public void setLiteLoginStateListener(OnLiteLoginStateListener onLiteLoginStateListener) {
        liteLoginStateListener = onLiteLoginStateListener;
    }

    /**
     * While true, a login-success dispatch skips LoginManager.checkCurrentAccount.
     */
    public void setLoginTipShown(boolean shown) {
        loginTipShown = shown;
    }

    public boolean isLoginTipShown() {
        return loginTipShown;
    }

    public void setPlatformCode(short platformCode1) {
        platformCode = platformCode1;
    }

    public short getPlatformCode() {
        return platformCode;
    }

    /**
     * Dispatches code 4, which only logs before the listeners are told.
     */
    public void hidePlatform(Context context) {
        dispatchResponse(context, 4);
    }

    /**
     * Closes every activity tracked by the stack manager before dispatching code 1.
     */
    public void onLoginSuccess(Context context, Account account1) {
        Analytics
            .getInstance()
            .trackTypedEvent(
                context,
                1,
                "loginSDK",
                CommonHelper.getAccountUidMap(account1)
            );
        ActivityStackManager.getInstance().finishAll();
        dispatchResponse(context, 1);
    }

    /**
     * Dispatches code 7, which shows the message as a toast and reaches the listeners as code 1.
     */
    public void onLoginSuccessWithTip(Context context, Account account1, String s) {
        Analytics
            .getInstance()
            .trackTypedEvent(
                context,
                1,
                "loginSDK",
                CommonHelper.getAccountUidMap(account1)
            );
        ActivityStackManager.getInstance().finishAll();
        dispatchResponseWithMessage(context, 7, s);
    }

    /**
     * Unlike the login-success paths it does not close every activity; code 6 closes only the
     * login activities.
     */
    public void onChangeAccount(Context context, Account account1) {
        Analytics
            .getInstance()
            .trackTypedEvent(
                context,
                1,
                "loginSDK",
                CommonHelper.getAccountUidMap(account1)
            );
        dispatchResponse(context, 6);
    }

    public void dispatchResponse(Context context, int respCode) {
        dispatchResponseWithMessage(context, respCode, null);
    }

    /**
     * The log strings name the codes: 1 login success, 4 hidden, 5 logout, 6 change account, 7
     * login success with tip. Any other code, such as 3 from cancelLogin, is only logged in the
     * default branch and then forwarded unchanged.
     */
    public void dispatchResponseWithMessage(Context context, int respCode, String message) {
        // True only for code 7; it is passed to checkCurrentAccount so that the check can tell a
        // login with a tip apart.
        boolean extra = false;
        switch (respCode) {
            case 1:
                Logger.logDebug("CorePlatform", "ResponseCode.PLATFORM_LOGIN_SUCCES");
                NetworkUtil.getInstance(context).onLogin();
                clearForumConfig(context);
                break;

            case 4:
                Logger.logDebug("CorePlatform", "ResponseCode.PLATFORM_HIDDEN");
                break;

            case 5:
                Logger.logDebug("CorePlatform", "ResponseCode.PLATFORM_LOGOUT");
                NetworkUtil.getInstance(context).onLogout();
                // On logout the float window is hidden unless PlatformSettings says to keep it.
                if (!PlatformSettings.getInstance().isFloatWindowKept()) {
                    FloatWindowController.getInstance().setVisible(false);
                }
                break;

            case 6:
                Logger.logDebug("CorePlatform", "ResponseCode.PLATFORM_CHANGE_ACCOUNT");
                NetworkUtil.getInstance(context).onLogin();
                clearForumConfig(context);
                ActivityStackManager.getInstance().finishLoginActivities();
                break;

            case 7:
                Logger.logDebug("CorePlatform", "ResponseCode.PLATFORM_LOGIN_SUCCESS_AND_TIP");
                NetworkUtil.getInstance(context).onLogin();
                clearForumConfig(context);
                ToastUtil.show(context, message);
                extra = true;
                // listeners see this as a plain login success
                respCode = 1;
                break;

            default:
                Logger.logDebug("CorePlatform", "Default");
                break;
        }

        // Runs after the side effects, and after code 7 has been rewritten, so listeners receive 1
        // for both kinds of login success.
        notifyLoginProgress(respCode);

        // Only code 1 reaches this branch, whether it came in as 1 or was rewritten from 7.
        switch (respCode) {
            case 1:
                if (!isLoginTipShown()) {
                    LoginManager.getInstance().checkCurrentAccount(context, extra);
                }
                if (!loginSucceeded) {
                    loginSucceeded = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * A missing login listener is logged as an error, while a missing lite-login listener is
     * silently skipped.
     */
    private void notifyLoginProgress(int respCode) {
        if (loginListener != null) {
            loginListener.finishLoginProgress(respCode);
        } else {
            Logger.logError("CorePlatform", "OnLoginListener is null");
        }

        if (liteLoginStateListener != null) {
            liteLoginStateListener.onLoginStateChanged(respCode);
        }
    }

    /**
     * Dispatches with the context stored by init, then reports the failure to LoginManager with
     * the given code and description.
     */
    public void cancelLogin(String code, String description) {
        dispatchResponse(appContext, 3);

        LoginManager.getInstance().sendLoginFailEvent(appContext, code, description, "login cancelled");
    }

    public void onPlatformEvent(String s) {
    }

    /**
     * Acts only for an account with a positive user id. It reopens login through
     * LoginManager.startLogin before the logout code 5 is dispatched.
     */
    public void logout(Context context) {
        Account account1 = getAccount(context);
        if (account1 != null && account1.getUserId() > 0L) {
            clearAccount(context, account1);
            LoginManager.getInstance().startLogin(context);
            dispatchResponse(context, 5);
        }
    }

    /**
     * Marks the account as logged out in the database, keeping its record, then clears the cached
     * account and token so that the next getAccount reads the database again.
     */
    public void clearAccount(Context context, Account account1) {
        clearForumConfig(context);
        AccountDbManager.getInstance(context).setAccountLogout(account1);
        setAccount(null);
        setToken(null);
    }

    public void clearForumConfig(Context context) {
        ForumCacheManager.getInstance().clearForumConfig(context);
    }

    /**
     * Cached after the first read; if AppUtil itself returns -1, the carrier is read again on the
     * next call.
     */
    public int getCarrier(Context context) {
        if (carrier == -1) {
            carrier = AppUtil.getCarrier(context);
        }

        return carrier;
    }

    /**
     * True when the full-screen flag is set or the message store reports itself active.
     */
    public boolean isUiActive(Context context) {
        return ((isFullScreen(context) || PreferenceManager.getInstance().getMessageStore().isActive(context)));
    }

    /**
     * Persists the flag first and then asks AccountManager to refresh, so the refresh sees the new
     * value.
     */
    public void setFullScreen(Context context, boolean flag) {
        PreferenceManager.getInstance().getMessageStore().setFullScreen(context, flag);
        AccountManager.getInstance().notifyRefresh();
    }

    public boolean isFullScreen(Context context) {
        return PreferenceManager.getInstance().getMessageStore().isFullScreen(context);
    }

    /**
     * Does nothing, and never calls the callback, unless there is an account, the network is
     * connected, permissions are granted and storage is enabled.
     */
    public void syncAccount(Context context, ResultCallback callback) {
        Account account1 = getAccount(context);
        if (account1 != null && NetworkUtil.getInstance(context).isConnected(false) && PermissionHelper.hasPermissions(context) && StorageDirs.isEnabled()) {
            SyncAccountTask syncaccounttask = new SyncAccountTask(context, account1, callback);
            syncaccounttask.start();
        }
    }

    public BasePayManager getPaySdk(Context context) {
        return PayManager.getInstance(context);
    }

    /**
     * The task's result sets the full-screen flag through setFullScreen.
     */
    public void validateAccount(Context context) {
        Account account1 = getAccount(context);
        if (account1 != null) {
            VerifyAccountTask verifyaccounttask = new VerifyAccountTask(context);
            verifyaccounttask.start();
        }
    }

    /**
     * Same as logout but without the user-id check and without reopening login.
     */
    public void logoutLocal(Context context) {
        Account account1 = getAccount(context);
        if (account1 != null) {
            clearAccount(context, account1);
            dispatchResponse(context, 5);
        }
    }

    /**
     * Deletes the account row by user id instead of only marking it logged out, then clears the
     * cache and token and dispatches code 5.
     */
    public void removeAccount(Context context) {
        Account account1 = getAccount(context);
        if (account1 != null) {
            clearForumConfig(context);
            AccountDbManager.getInstance(context).deleteAccount(account1.getUserId());
            setAccount(null);
            setToken(null);
            dispatchResponse(context, 5);
        }
    }

    /**
     * The flag is stored in EvdavanConfig, so these two methods and EvdavanConfig share one value.
     */
    public void setFastLoginEnabled(boolean flag) {
        EvdavanConfig.getInstance().setAutoLoginEnabled(flag);
    }

    public boolean isFastLoginEnabled() {
        return EvdavanConfig.getInstance().isAutoLoginEnabled();
    }

    /**
     * Returns the stored QR account platform preference when an account exists, otherwise 0.
     */
    public int getManagerCount(Context context) {
        return getAccount(context) != null ? PreferenceManager.getInstance().getQrAccountPlatform(context)
            : 0;
    }

    // Answers repeated queries for the same user, type and value from the cached result.
    public void queryBigRecord(final Context context, final int type, final String value,
                               final EvdavanPlatform.OnBigRQueryStateListener listener) {
        Account account1 = CorePlatform.getInstance().getAccount(context);
        // With no account the method returns without calling the listener.
        if (account1 == null) {
            return;
        }

        // For example, user 1001, type 2 and value "abc" give the key "1001_2_abc". Only one key
        // is kept, and a query with another key replaces it once its request completes.
        final String cacheKey = account1.getUserId() + "_" + type + "_" + value;
        if (queryCache != null && cacheKey.equals(queryCache.first)) {
            if (listener != null) {
                // A cache hit reports 1 if a result was stored and 0 if null was stored, always
                // with an empty message. An earlier failure therefore keeps answering 0 without a
                // new request.
                listener.onQueryComplete(queryCache.second != null ? 1 : 0, "");
            }
        } else {
            NetworkRequest request = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<QueryResult> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context).queryBigR(type, value);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<QueryResult>() {
                    @Override
                    public void onSuccess(NetworkResult<QueryResult> result) {
                        QueryResult queryResult = result.getData();
                        // Only status 1 counts as success; every other status is cached as null
                        // and reported as 0 with the server message.
                        if (queryResult.getStatus() == 1) {
                            saveQueryCache(cacheKey, queryResult);
                            if (listener != null) {
                                listener.onQueryComplete(1, result.getMessage());
                            }
                        } else {
                            saveQueryCache(cacheKey, null);
                            if (listener != null) {
                                listener.onQueryComplete(0, result.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<QueryResult> result) {
                        saveQueryCache(cacheKey, null);
                        if (listener != null) {
                            listener.onQueryComplete(0, result.getMessage());
                        }
                    }

                    @Override
                    public boolean isShowError(NetworkResult<QueryResult> result) {
                        return false;
                    }
                })
                .build();
            RequestExecutor.getInstance().execute(context, request);
        }
    }

    /**
     * The first element is the key built in queryBigRecord; the second is the successful result,
     * or null for a failed or unsuccessful query.
     */
    private Pair<String, QueryResult> queryCache;

    private void saveQueryCache(String key, QueryResult result) {
        queryCache = Pair.create(key, result);
    }

    /**
     * Returns the last stored result whatever key it was stored under, or null before any query
     * has completed.
     */
    public QueryResult getCachedResult() {
        return queryCache == null ? null : queryCache.second;
    }

    /**
     * The background step fetches system messages, and onSuccess saves the returned sessions to
     * the chat database and then calls the callback.
     */
    private class SyncAccountTask extends ApiRequestTask {

        private CorePlatform.ResultCallback callback;
        private Context appContext;
        private Account account;

        private SyncAccountTask(Context context, Account account1, ResultCallback resultCallback) {
            super(context.getApplicationContext(), "", false);
            appContext = context.getApplicationContext();
            account = account1;
            callback = resultCallback;
        }

        protected NetworkResult<?> fetchAndStoreData(Object... aobj) {
            ThemeApi themeApi = new ThemeApi(appContext);
            // Passes the ids that the chat database stores for types 2, 1 and 3 of this account to
            // fetchSystemMessages.
            long chatMessageId = ChatDbManager.getInstance(appContext).getSystemMessageId(account, 2);
            long systemMessageId = ChatDbManager.getInstance(appContext).getSystemMessageId(account, 1);
            long systemLeaveMessageId = ChatDbManager.getInstance(appContext).getSystemMessageId(account, 3);
            return themeApi.fetchSystemMessages(account, chatMessageId, systemMessageId, systemLeaveMessageId);
        }

        @Override
        protected void onSuccess(NetworkResult<?> response) {
            // With no data nothing is saved and the callback is not called.
            if (response.getData() == null) {
                return;
            }

            // The data is cast to a raw List, so fetchSystemMessages must return a list that
            // saveSystemSessions accepts.
            List list = (List) response.getData();
            ChatDbManager.getInstance(appContext).saveSystemSessions(account, list);
            if (callback != null) {
                callback.onResult(response);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchAndStoreData(objects);
        }
    }

    private class VerifyAccountTask extends ApiRequestTask {

        private Context appContext;

        private VerifyAccountTask(Context context) {
            super(context.getApplicationContext(), "", false);
            appContext = context.getApplicationContext();
        }

        protected NetworkResult<?> verifyAccount(Object... aobj) {
            // Reads the account when the task runs in the background, not when validateAccount
            // checked it, so the account verified is whichever one is current at that moment.
            return (new ThemeApi(appContext)).verifyAccount(CorePlatform.this.getAccount(appContext));
        }

        @Override
        protected void onSuccess(NetworkResult<?> response) {
            // The response data must be a Boolean; it is unboxed and becomes the full-screen flag.
            Boolean isFullScreen = (Boolean) response.getData();
            setFullScreen(appContext, isFullScreen.booleanValue());
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return verifyAccount(objects);
        }
    }

    /**
     * Called only by SyncAccountTask, after the sessions have been saved.
     */
    public interface ResultCallback {

        void onResult(NetworkResult<?> result);
    }

    /**
     * Invoked through notifyStart and notifyStop, which skip the call when no callback is set.
     */
    public interface StateCallback {

        void onStart();

        void onStop();
    }

    /**
     * Only stored here; other code reads it back through getBindWmPassportListener.
     */
    public void setBindWmPassportListener(EvdavanPlatform.OnBindWmPassportListener onBindWmPassportListener) {
        bindWmPassportListener = onBindWmPassportListener;
    }

    public EvdavanPlatform.OnBindWmPassportListener getBindWmPassportListener() {
        return bindWmPassportListener;
    }
}
