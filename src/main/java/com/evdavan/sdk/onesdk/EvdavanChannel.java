/*
 * Adapts EvdavanPlatform to OneSDK's channel base: each OneSDK hook (init, login, logout, pay,
 * float view, role reports, common functions) calls the matching platform method and translates
 * the platform's ResponseCode result into OneSDK's callback. Login keeps OneSDK's login object in
 * pendingLogin until the platform listener answers; the same listener also hears later account
 * changes and logouts. Phone bind and verify results arrive as a platform broadcast and go to
 * phoneListener, the listener of the latest such call. Float view calls identify the activity by
 * its class name.
 */
package com.evdavan.sdk.onesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brimemex.onesdk.onesdkcore.config.ConfigReader;
import com.brimemex.onesdk.onesdkcore.framework.ChannelPay;
import com.brimemex.onesdk.onesdkcore.framework.IChannelInit;
import com.brimemex.onesdk.onesdkcore.framework.IChannelLogin;
import com.brimemex.onesdk.onesdkcore.framework.IChannelLogout;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKChannelBase;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback.ICompleteCallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKIdentification;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.param.BaseLoginParams;
import com.brimemex.onesdk.onesdkcore.param.Param;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.bean.Account;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The OneSDK channel of the evdavan platform (channel 9): hands init, login, logout, pay, the float view, the common
 * functions and the role reports to EvdavanPlatform, and its results back to OneSDK. The platform's app id and key
 * are the init values evdavanAppId and evdavanAppKey of the channel config asset.
 */
public class EvdavanChannel extends OneSDKChannelBase {
    /**
     * commonIsSupportFunction accepts exactly these names; commonCallFunction has a branch for
     * each of them, and any other name is answered with -1.
     */
    private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList("evdavan_hideFloatView",
            "openUserCenter", "getBoundPhone", "startBindPhone", "verifyBoundPhoneState", "funGetCertificationInfo",
            "funGetCertificationIntent"));

    /**
     * The same reader is returned by getConfigReader and read by onInitImpl, so the init config
     * loaded into it is what init sees.
     */
    private final ConfigReader configReader = new ConfigReader();
    /**
     * Set by onLoginImpl and cleared once a success, failure or cancel is delivered, so each
     * OneSDK login gets at most one answer; null means no login is waiting.
     */
    private IChannelLogin pendingLogin;
    /**
     * Replaced on every bind or verify call; the receiver reads it when the broadcast arrives.
     */
    private IOneSDKListener phoneListener;
    /**
     * Ensures the broadcast receiver is registered only once per channel instance.
     */
    private boolean phoneReceiverRegistered;

    @Override
    public int getChannelId() {
        return 9;
    }

    @Override
    public String getChannelName() {
        return "evdavan";
    }

    @Override
    public String getChannelVersion() {
        return "1.0";
    }

    @Override
    public String getLoginSchemeVersion() {
        return "1";
    }

    @Override
    public String getPaySchemeVersion() {
        return "1";
    }

    @Override
    public ConfigReader getConfigReader() {
        return configReader;
    }

    @Override
    public OneSDKIdentification getChannelIdentification() {
        OneSDKIdentification identification = new OneSDKIdentification();
        // Reflects the platform's state at the moment of the call.
        identification.setIdentified(EvdavanPlatform.getInstance().isHasIdentification(getActivity()));
        return identification;
    }

    @Override
    public void onInitImpl(final IChannelInit channelInit) {
        Param appId = configReader.getInitConfig().get("evdavanAppId");
        Param appKey = configReader.getInitConfig().get("evdavanAppKey");
        // If either key is missing, init fails at once and the platform is never initialized.
        if (appId == null || appKey == null) {
            channelInit.onChannelInitFail("no evdavanAppId or evdavanAppKey in the channel config");
            return;
        }
        // A non-numeric evdavanAppId makes Integer.parseInt throw NumberFormatException here
        // instead of failing through channelInit.
        EvdavanPlatform.getInstance().initAppInfo(getActivity(), Integer.parseInt(appId.getValue()), appKey.getValue(),
                new EvdavanPlatform.OnInitListener() {
                    @Override
                    public void initFinished(int resultCode) {
                        // Only INIT_SUCCESS counts as success; any other code fails, with the code
                        // appended to the message.
                        if (resultCode == EvdavanPlatform.INIT_SUCCESS) {
                            channelInit.onChannelInitSucceed();
                        } else {
                            channelInit.onChannelInitFail("evdavan init failed: " + resultCode);
                        }
                    }
                });
    }

    @Override
    public void onLoginImpl(IChannelLogin channelLogin) {
        // Stored before the platform call because the listener may fire later, and more than once.
        pendingLogin = channelLogin;
        EvdavanPlatform.getInstance().loginForGame(getActivity(), new EvdavanPlatform.OnLoginListener() {
            @Override
            public void finishLoginProgress(int resultCode) {
                onLoginResult(resultCode);
            }
        });
    }

    /**
     * A login (or an account change) logs the platform's user in on OneSDK; failure and cancel end the pending login;
     * a logout (the game's or the platform's own) ends OneSDK's login and tells the game.
     */
    private void onLoginResult(int resultCode) {
        // A local copy, so clearing the field below does not lose the object that must be
        // answered.
        IChannelLogin login = pendingLogin;
        switch (resultCode) {
            case ResponseCode.PLATFORM_LOGIN_SUCCESS:
            case ResponseCode.PLATFORM_CHANGE_ACCOUNT:
                Account account = EvdavanPlatform.getInstance().getCurrentAccount(getActivity());
                // A success with no waiting login, such as an account change after login has
                // finished, or with no current account, leaves OneSDK untouched.
                if (login == null || account == null) {
                    return;
                }
                pendingLogin = null;
                // OneSDK first hears that the channel login succeeded; then the user id (as a
                // decimal string), name and token go to loginOneSDK to open OneSDK's own session.
                login.onCommonChannelLoginSucceed();
                BaseLoginParams params = new BaseLoginParams();
                params.setChannelUserId(String.valueOf(account.getUserId()));
                params.setChannelUserName(account.getUserName());
                params.setChannelToken(account.getToken());
                loginOneSDK(getActivity(), params, login);
                break;
            case ResponseCode.PLATFORM_LOGIN_FAIL:
            case ResponseCode.PLATFORM_LOGIN_TOKEN_INVALID:
                if (login != null) {
                    pendingLogin = null;
                    login.onCommonChannelLoginFail(resultCode, "evdavan login failed");
                }
                break;
            case ResponseCode.PLATFORM_LOGIN_CANCEL:
                if (login != null) {
                    pendingLogin = null;
                    login.onCommonChannelLoginCancelled();
                }
                break;
            // Ends OneSDK's session only if it has one; pendingLogin is not touched.
            case ResponseCode.PLATFORM_LOGOUT:
                if (OneSDKCoreManager.getInstance().isLoggedIn()) {
                    OneSDKCoreManager.getInstance().clearSession();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLogoutImpl(IChannelLogout channelLogout) {
        // Without a current account there is nothing to log out, so the platform is not called.
        if (EvdavanPlatform.getInstance().getCurrentAccount(getActivity()) == null) {
            channelLogout.onChannelLogoutFail("not logged in");
            return;
        }
        EvdavanPlatform.getInstance().logoutAccount(getActivity());
        // Success is judged by the account being gone after logoutAccount, and it is reported only
        // while OneSDK still holds a session.
        if (EvdavanPlatform.getInstance().getCurrentAccount(getActivity()) != null) {
            channelLogout.onChannelLogoutFail("evdavan logout failed");
        } else if (OneSDKCoreManager.getInstance().isLoggedIn()) {
            // the platform's logout reached onLoginResult only if its login listener is still this channel's
            channelLogout.onChannelLogoutSucceed();
        }
    }

    @Override
    public void onPayImpl(OneSDKOrderParams orderParams, String extraOne, final ChannelPay channelPay) {
        // The platform's order carries the game's order number; OneSDK's data for the channel rides along as its ext.
        EvdavanOrder order = new EvdavanOrder();
        order.setOrderNo(orderParams.getCpOrderId());
        // The total is the unit price times the count; for example, price 6 and count 3 give 18.
        order.setPrice(orderParams.getPrice() * orderParams.getCount());
        order.setDescription(orderParams.getProductName());
        order.setGoodId(orderParams.getProductId());
        order.setGoodNum(orderParams.getCount());
        order.setGoodInfo(orderParams.getProductDesc());
        // Parsed leniently: a null or non-numeric server id becomes 0.
        order.setServerId(parseInt(orderParams.getServerId()));
        order.setExt(extraOne);
        EvdavanPlatform.getInstance().payment(getActivity(), order, new EvdavanPlatform.OnPayProcessListener() {
            @Override
            public void finishPayProcess(int resultCode) {
                // Success and cancel map directly; both failure codes fail with the code; any
                // other code is reported as unknown, with the code in the message.
                switch (resultCode) {
                    case ResponseCode.PLATFORM_ORDER_PAY_SUCCESS:
                        channelPay.onCommonChannelPaySucceed();
                        break;
                    case ResponseCode.PLATFORM_ORDER_CANCEL:
                        channelPay.onCommonChannelPayCancelled();
                        break;
                    case ResponseCode.PLATFORM_ORDER_FAIL:
                    case ResponseCode.PLATFORM_ORDER_PAY_FAIL:
                        channelPay.onCommonChannelPayFail(resultCode, "evdavan pay failed");
                        break;
                    default:
                        channelPay.onCommonChannelPayUnknow("evdavan pay result " + resultCode);
                        break;
                }
            }
        });
    }

    @Override
    public void showFloatViewImpl() {
        Activity activity = getActivity();
        // false un-hides the float view; the activity's class name is the key for it.
        EvdavanPlatform.getInstance().setHideFloatView(activity, mark(activity), false);
    }

    @Override
    public void dismissFloatViewImpl() {
        Activity activity = getActivity();
        // true hides the float view for the same class-name key.
        EvdavanPlatform.getInstance().setHideFloatView(activity, mark(activity), true);
    }

    @Override
    public void destroyFloatViewImpl() {
        Activity activity = getActivity();
        // Without an activity there is no key, so destroy is skipped.
        if (activity != null) {
            EvdavanPlatform.getInstance().onDestroy(mark(activity));
        }
    }

    private static String mark(Activity activity) {
        // A null activity yields an empty mark instead of a NullPointerException.
        return activity == null ? "" : activity.getClass().getName();
    }

    @Override
    public void submitCreateRoleUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        reportRole(userInfo, callback);
    }

    @Override
    public void submitEnterServerUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        reportRole(userInfo, callback);
    }

    @Override
    public void submitLevelUpUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        reportRole(userInfo, callback);
    }

    @Override
    public void submitExitServerUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        // Leaving a server reports nothing to the platform; the callback is only completed.
        if (callback != null) {
            callback.onComplete();
        }
    }

    private void reportRole(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        // Create, enter and level-up all send the same call; the server id is parsed leniently, so
        // "12" gives 12 and "s12" gives 0.
        EvdavanPlatform.getInstance().setRoleAndServer(getActivity(), userInfo.getRoleId(), userInfo.getRoleName(),
                parseInt(userInfo.getServerId()), userInfo.getServerName());
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public boolean commonIsSupportFunction(String functionName) {
        return FUNCTIONS.contains(functionName);
    }

    @Override
    public void commonCallFunction(String functionName, OneSDKParam params, IOneSDKListener... listeners) {
        // Only the first listener is used; with no listeners, every answer below is dropped.
        final IOneSDKListener listener = listeners != null && listeners.length > 0 ? listeners[0] : null;
        Activity activity = getActivity();
        EvdavanPlatform platform = EvdavanPlatform.getInstance();
        if ("evdavan_hideFloatView".equals(functionName)) {
            platform.setHideFloatView(activity, mark(activity), true);
            // Code 0 means done; the call itself gives no result.
            answer(listener, 0, "");
        } else if ("openUserCenter".equals(functionName)) {
            platform.startAccountHome(activity);
            answer(listener, 0, "");
        } else if ("getBoundPhone".equals(functionName)) {
            Account account = platform.getCurrentAccount(activity);
            boolean bound = platform.isHasBindCellphone(activity);
            // Bound gives 0 and the phone number; unbound gives 1 and an empty string. A bound
            // phone with no current account gives 0 and an empty string.
            answer(listener, bound ? 0 : 1, bound && account != null ? account.getPhone() : "");
        } else if ("startBindPhone".equals(functionName)) {
            // The listener is stored before the flow starts, so the result broadcast already has a
            // target.
            listenPhoneResult(activity, listener);
            platform.startBindPhone(activity);
        } else if ("verifyBoundPhoneState".equals(functionName)) {
            listenPhoneResult(activity, listener);
            platform.verifyPhoneState(activity);
        } else if ("funGetCertificationInfo".equals(functionName)) {
            boolean identified = platform.isHasIdentification(activity);
            answer(listener, identified ? ResponseCode.PLATFORM_IDENTIFICATION_SUCCESS
                    : ResponseCode.PLATFORM_IDENTIFICATION_FAIL, "");
        } else if ("funGetCertificationIntent".equals(functionName)) {
            // Only a Boolean TRUE forces real-name verification; missing params, an absent key, or
            // another type such as the string "true" mean false.
            Object force = params == null ? null : params.get("forceRealName");
            platform.identification(activity, Boolean.TRUE.equals(force),
                    new EvdavanPlatform.OnIdentificationStateListener() {
                        @Override
                        public void onIdentificationFinished(int identificationCode) {
                            // The platform's code is passed through unchanged.
                            answer(listener, identificationCode, "");
                        }
                    });
        } else {
            // Unknown names are answered with -1 and the name, instead of being ignored.
            answer(listener, -1, "not supported: " + functionName);
        }
    }

    /**
     * Bind and verify results come as the platform's broadcast; its value goes to the listener of the last call.
     */
    private void listenPhoneResult(Context context, IOneSDKListener listener) {
        phoneListener = listener;
        if (phoneReceiverRegistered) {
            return;
        }
        phoneReceiverRegistered = true;
        // Registered on the application context, so the receiver outlives the activity that
        // started the call.
        EvdavanPlatform.registerReceiver(context.getApplicationContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0.
                int value = intent.getIntExtra(EvdavanPlatform.BIND_OR_VERIFY_PHONE_BROADCAST_PARAM_KEY, 0);
                // phoneListener is read at receive time, so a newer bind or verify call takes over
                // answers meant for an earlier one.
                answer(phoneListener, value, "");
            }
        }, new String[]{EvdavanPlatform.ACTION_BIND_OR_VERIFY_PHONE_BROADCAST});
    }

    /**
     * A null listener drops the answer silently.
     */
    private static void answer(IOneSDKListener listener, int code, String message) {
        if (listener != null) {
            listener.onOneSDKListenerCallBack(code, message);
        }
    }

    /**
     * Null, empty or non-numeric strings give 0; "007" gives 7.
     */
    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
