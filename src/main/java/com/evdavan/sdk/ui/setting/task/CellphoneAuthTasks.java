/*
 * Wraps the phone and contact binding calls of the account settings screens in asynchronous
 * requests. Most methods are static. Each checks its key argument, builds a NetworkRequest whose
 * network interface calls one ThemeApi method, and hands it to the RequestExecutor singleton. An
 * EmptyCallback then forwards either the result's data or its code and message to the caller's
 * callback. After a successful bind, rebind or contact bind, the local account is updated,
 * observers are notified and a local broadcast is sent. Only requestAuthCodeAndOpen needs an
 * instance, whose context is held weakly.
 */
package com.evdavan.sdk.ui.setting.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.setting.BindPhoneAuthFragment;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * Instances exist only to carry a context for requestAuthCodeAndOpen; every other member is static
 * and takes its own context.
 */
public class CellphoneAuthTasks {
    /**
     * Held weakly so a pending request does not keep the context reachable; get returns null once
     * the context has been collected.
     */
    private final WeakReference<Context> contextRef;

    public CellphoneAuthTasks(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * 校验用户名
     *
     * @param context
     * @param userName
     * @param silent   示不显示弹窗提示
     * @param callback
     */
    public static void checkUserName(final Context context, final String userName, boolean silent, final RequestCallback<Object> callback) {
        // An empty or null name logs an error and returns without calling the callback, so a
        // caller waiting on it never gets an answer.
        if (StringUtils.isNullOrEmpty(userName)) {
            Logger.logError("CellphoneAuthTasks", "checkUserName: userName is empty");
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                        // A new ThemeApi is built each time this interface runs, from the context
                        // captured by the anonymous class.
                        return new ThemeApi(context)
                                .checkAccount(userName);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Object>() {
                    @Override
                    public void onSuccess(NetworkResult<Object> result) {
                        // The superclass handler runs before the caller's callback; callback may
                        // be null, and then only the default handling happens.
                        super.onSuccess(result);
                        if (callback != null) {
                            callback.onSuccess(result.getData());
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<Object> result) {
                        super.onFail(result);
                        if (callback != null) {
                            // On failure the caller gets the server's code and message, not the
                            // data.
                            callback.onFail(result.getCode(), result.getMessage());
                        }
                    }
                });
        // silent is negated here, so silent=true passes false and silent=false passes true as the
        // third argument.
        RequestExecutor.getInstance().executeShowError(context, builder.build(), !silent);
    }

    /**
     * 发送验证码
     *
     * @param context
     * @param userId
     * @param token
     * @param cellphone 手机号
     * @param areaCode  国家代码
     * @param codeType  验证码类型
     * @param silent    是否不显示弹窗提示
     * @param callback
     */
    public static void sendPhoneCaptcha(final Context context, final long userId, final String token, final String cellphone, final String areaCode, final int codeType, boolean silent, final RequestCallback<Object> callback) {
        // Only the phone is checked; userId, token, areaCode and codeType go to the server as
        // given.
        if (StringUtils.isNullOrEmpty(cellphone)) {
            Logger.logError("CellphoneAuthTasks", "sendPhoneCaptcha: cellphone is empty");
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                        // userId is sent as its decimal string, e.g. 1024 becomes "1024", and
                        // areaCode is passed before cellphone in this call.
                        return new ThemeApi(context)
                                .sendPhoneCaptcha(String.valueOf(userId), token, areaCode, cellphone, codeType);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Object>() {
                    @Override
                    public void onSuccess(NetworkResult<Object> result) {
                        super.onSuccess(result);
                        if (callback != null) {
                            callback.onSuccess(result.getData());
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<Object> result) {
                        super.onFail(result);
                        if (callback != null) {
                            callback.onFail(result.getCode(), result.getMessage());
                        }
                    }
                });
        RequestExecutor.getInstance().executeShowError(context, builder.build(), !silent);
    }

    /**
     * 发送验证码，参数从用户信息中提取
     * @param context
     * @param account
     * @param cellphone
     * @param areaCode
     * @param codeType
     * @param silent
     * @param callback
     */
    public static void sendPhoneCaptchaByAccount(Context context, Account account, String cellphone, String areaCode, int codeType, boolean silent, RequestCallback<Object> callback) {
        // A null account logs and returns without calling the callback; the log message carries
        // the sendPhoneCaptcha label.
        if (account == null) {
            Logger.logError("CellphoneAuthTasks", "sendPhoneCaptcha: account is null");
            return;
        }
        // userId and token come from the account, while phone, area code and type come from the
        // caller, so the phone need not be the account's own.
        sendPhoneCaptcha(context, account.getUserId(), account.getToken(), cellphone, areaCode, codeType, silent, callback);
    }

    /**
     * 校验验证码，绑定手机
     * @param context
     * @param userId
     * @param token
     * @param cellphone
     * @param areaCode
     * @param captcha
     * @param userName
     * @param silent
     * @param callback
     */
    public static void checkPhoneCaptchaAndBind(final Context context, final long userId, final String token, final String cellphone, final String areaCode, final String captcha, final String userName, boolean silent, final RequestCallback<Object> callback) {
        // Only the phone is validated; an empty captcha or userName still goes to the server.
        if (StringUtils.isNullOrEmpty(cellphone)) {
            Logger.logError("CellphoneAuthTasks", "checkPhoneCaptchaAndBind: cellphone is empty");
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context)
                                .checkPhoneCaptchaAndBind(String.valueOf(userId), token, areaCode, cellphone, userName, captcha);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Object>() {
                    @Override
                    public void onSuccess(NetworkResult<Object> result) {
                        super.onSuccess(result);
                        // The local account is updated before the caller hears of success, so a
                        // callback that reads the account sees the new phone.
                        saveBoundPhone(context, cellphone);
                        if (callback != null) {
                            callback.onSuccess(result.getData());
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<Object> result) {
                        super.onFail(result);
                        if (callback != null) {
                            callback.onFail(result.getCode(), result.getMessage());
                        }
                    }
                });
        RequestExecutor.getInstance().executeShowError(context, builder.build(), !silent);
    }

    /**
     * Shared by the bind and change-bind paths. The current account comes from the main handler
     * and must not be null, or setPhone throws. The full phone and its masked form are set. The
     * account is written to the database and then set back on the main handler. Only after that is
     * the secure score raised.
     */
    private static void saveBoundPhone(Context context, String phone) {
        //更新本地account
        Account account = CorePlatform.getMainHandler().getAccount(context);

        account.setPhone(phone);
        account.setShowCellphone(StringUtils.maskPhone(phone));

        // Writes the phone fields to the database before the main handler is given the account.
        AccountDbManager.getInstance(context).updatePhone(account);
        CorePlatform.getMainHandler().setAccount(account);
        //增加安全等级
        account.setSecureScore(String.valueOf(Integer.parseInt(account.getSecureScore()) + 20));
        // Observers receive the account after the 20-point rise, e.g. a score of "40" reaches them
        // as "60"; a score that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException before this point.
        AccountManager.getInstance().notifyAccountObservers(account);
        
        // LocalBroadcastManager delivers only to receivers registered in this process; the action
        // and extra value 1 are the same ones saveContactInfo sends.
        Intent intent = new Intent();
        intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
        intent.putExtra("bind_or_verify_phone", 1);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 校验验证码
     *
     * @param context   context
     * @param account   account
     * @param cellphone 手机号
     * @param captcha   验证码
     * @param silent    是否不显示弹窗提示
     * @param callback
     */
    public static void checkPhoneCaptcha(final Context context, final Account account, final String cellphone, final String captcha, boolean silent, final RequestCallback<Object> callback) {
        // The account is passed whole to ThemeApi and is not null-checked here, unlike in
        // sendPhoneCaptchaByAccount.
        if (StringUtils.isNullOrEmpty(cellphone)) {
            Logger.logError("CellphoneAuthTasks", "checkPhoneCaptcha: cellphone is empty");
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context)
                                .checkPhoneCaptcha(account, cellphone, captcha);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Object>() {
                    @Override
                    public void onSuccess(NetworkResult<Object> result) {
                        super.onSuccess(result);
                        if (callback != null) {
                            callback.onSuccess(result.getData());
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<Object> result) {
                        super.onFail(result);
                        if (callback != null) {
                            callback.onFail(result.getCode(), result.getMessage());
                        }
                    }
                });
        RequestExecutor.getInstance().executeShowError(context, builder.build(), !silent);
    }

    /**
     * Sends an auth code for the given account and, on success, opens BindPhoneAuthFragment in
     * ActivityContainer with auth_code_type 6. The context is read from the weak reference at call
     * time and is captured by both the request and the callback. Only success is handled here;
     * failures get the EmptyCallback default. A loading message is always set, unlike
     * bindContactInfo where it is optional.
     */
    public void requestAuthCodeAndOpen(final Account account) {
        final Context context = contextRef.get();
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context).sendAccountAuthCode(account);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Void>() {
                    @Override
                    public void onSuccess(NetworkResult<Void> result) {
                        super.onSuccess(result);
                        Intent intent = ActivityContainer
                                .createFragmentIntent(context, BindPhoneAuthFragment.class);
                        // The next screen gets the phone if the account has one, otherwise its
                        // display contact info, e.g. an empty phone falls back to
                        // getShowContactInfo.
                        intent.putExtra("account", !StringUtils.isNullOrEmpty(account.getPhone()) ? account.getPhone() : account.getShowContactInfo());
                        intent.putExtra("auth_code_type", 6);
                        context.startActivity(intent);
                    }
                })
                .setLoadingMessage(ResourceUtils.getString(context, "lib_sending_auth_code"));
        // Uses execute rather than executeShowError, so this request has no silent switch.
        RequestExecutor.getInstance().execute(context, builder.build());
    }

    /**
     * @param context          context
     * @param userId           userId
     * @param token            token
     * @param superCellphone   要绑定的手机号
     * @param areaCode         areaCode
     * @param captcha          验证码
     * @param silent           是否不显示弹窗提示
     * @param callback         验证码校验后的回调方法
     */
    public static void checkPhoneCaptchaAndChangeBind(final Context context, long userId, String token, final String superCellphone, final String areaCode, final String captcha, boolean silent, final RequestCallback<Object> callback) {
        // userId and token are not declared final, yet the anonymous class can capture them
        // because they are effectively final.
        if (StringUtils.isNullOrEmpty(superCellphone)) {
            Logger.logError("CellphoneAuthTasks", "checkPhoneCaptchaAndChangeBind: cellphone is empty");
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context)
                                .checkPhoneCaptchaAndChangeBind(String.valueOf(userId), token, areaCode, superCellphone, captcha);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Object>() {
                    @Override
                    public void onSuccess(NetworkResult<Object> result) {
                        super.onSuccess(result);
                        // Stores the new phone through the same path as a first bind, so a rebind
                        // also adds 20 to the score.
                        saveBoundPhone(context, superCellphone);
                        if (callback != null) {
                            callback.onSuccess(result.getData());
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<Object> result) {
                        super.onFail(result);
                        if (callback != null) {
                            callback.onFail(result.getCode(), result.getMessage());
                        }
                    }
                });
        RequestExecutor.getInstance().executeShowError(context, builder.build(), !silent);
    }

    /**
     * Result callback for bindContactInfo; onSuccess carries no data, unlike RequestCallback.
     */
    public interface AuthCallback {
        void onSuccess();
        void onFail(int errorCode, String errorMsg);
    }

    /**
     * Binds a contact phone using an auth value obtained earlier. Two early returns skip the
     * callback entirely: an empty phone, which is logged, and no network, which is not.
     */
    public static void bindContactInfo(final Context context, final String areaCode, final String superCellphone, final String auth, boolean showLoading, final AuthCallback callback) {
        if (StringUtils.isNullOrEmpty(superCellphone)) {
            Logger.logError("CellphoneAuthTasks", "bindContactInfo: cellphone is empty");
            return;
        }
        if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
            return;
        }

        // Read once on the calling thread and captured, so the request works with the account as
        // it is at call time.
        final Account account = CorePlatform.getMainHandler().getAccount(context);

        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context)
                                .bindContactInfo(account, areaCode, superCellphone, auth);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Void>() {
                    @Override
                    public void onSuccess(NetworkResult<Void> result) {
                        super.onSuccess(result);
                        // Local state is saved before the caller's onSuccess runs.
                        saveContactInfo(context, superCellphone);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<Void> result) {
                        super.onFail(result);
                        if (callback != null) {
                            callback.onFail(result.getCode(), result.getMessage());
                        }
                    }
                });
        // Without showLoading, no loading message is set on the builder.
        if (showLoading) {
            builder.setLoadingMessage(ResourceUtils.getString(context, "lib_send_auth_code_verifying"));
        }
        RequestExecutor.getInstance().execute(context, builder.build());
    }

    /**
     * Public, unlike saveBoundPhone, and it stores only a masked contact, not the full phone. Here
     * the 20-point rise comes before setAccount and saveAccount, e.g. "40" is saved as "60". The
     * account from the main handler must not be null, and a non-numeric score throws
     * NumberFormatException.
     */
    public static void saveContactInfo(Context context, String superCellphone) {
        //更新本地account
        Account account = CorePlatform.getMainHandler().getAccount(context);
        account.setShowContactInfo(StringUtils.maskAccount(superCellphone));
        //增加安全等级
        account.setSecureScore(String.valueOf(Integer.parseInt(account.getSecureScore()) + 20));

        CorePlatform.getMainHandler().setAccount(account);
        AccountManager.getInstance().saveAccount(context, account);
        AccountManager.getInstance().notifyAccountObservers(account);

        Intent intent = new Intent();
        intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
        intent.putExtra("bind_or_verify_phone", 1);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Has no silent flag and no input check; on success the caller's callback gets the response
     * data, typed Void.
     */
    public static void queryBindStatus(final Context context, final RequestCallback<Void> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context)
                                .queryBindStatus();
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Void>() {
                    @Override
                    public void onSuccess(NetworkResult<Void> result) {
                        super.onSuccess(result);
                        if (callback != null) {
                            callback.onSuccess(result.getData());
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<Void> result) {
                        super.onFail(result);
                        if (callback != null) {
                            callback.onFail(result.getCode(), result.getMessage());
                        }
                    }
                });
        RequestExecutor.getInstance().execute(context, builder.build());
    }
}
