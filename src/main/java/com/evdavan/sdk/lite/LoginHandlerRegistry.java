/*
 * Routes login requests to task objects and third-party handlers through one lazily created
 * singleton. Captcha, auth-code, password, token and access-token logins each build a fresh task
 * or handler and start it. Third-party logins go through a handler picked by platform from a class
 * table filled in the constructor. handlerMap keeps that handler so later activity results and
 * WeChat responses can be delivered to it, after which the entry is dropped. Neither map is
 * synchronized.
 */
package com.evdavan.sdk.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.ui.login.handler.LoginHandler;
import com.evdavan.sdk.ui.login.handler.QQLoginHandler;
import com.evdavan.sdk.ui.login.handler.SinaLoginHandler;
import com.evdavan.sdk.ui.login.handler.TortatixPassportAuthHandler;
import com.evdavan.sdk.ui.login.handler.WeixinLoginHandler;
import com.evdavan.sdk.ui.login.task.AuthCodeSendTask;
import com.evdavan.sdk.ui.login.task.CaptchaSendTask;
import com.evdavan.sdk.ui.login.task.CheckTokenTask;
import com.evdavan.sdk.ui.login.task.SmsLoginTask;
import com.evdavan.sdk.ui.login.task.OneClickLoginTask;
import com.evdavan.sdk.ui.login.task.PasswordLoginTask;
import com.evdavan.sdk.util.ClickChecker;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.HashMap;
import java.util.Map;

public class LoginHandlerRegistry {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile LoginHandlerRegistry instance = null;
    /**
     * Platform-to-class table, filled once in the constructor and only read afterwards.
     */
    private final Map<ThirdPlatform, Class<? extends LoginHandler>> handlerClassMap = new HashMap<>();
    /**
     * Holds at most one handler, because getHandler clears it before each put, and the result
     * callbacks remove entries after delivery.
     */
    private final Map<ThirdPlatform, LoginHandler> handlerMap = new HashMap<>();

    private LoginHandlerRegistry() {
        registerHandlers();
    }

    public static LoginHandlerRegistry getInstance() {
        if (instance == null) {
            synchronized (LoginHandlerRegistry.class) {
                if (instance == null) {
                    instance = new LoginHandlerRegistry();
                }
            }
        }
        return instance;
    }

    private void registerHandlers() {
        // Only QQ, SINA and WEIXIN are mapped; any other ThirdPlatform gets no handler, and its
        // login only logs a warning.
        handlerClassMap.put(ThirdPlatform.QQ, QQLoginHandler.class);
        handlerClassMap.put(ThirdPlatform.SINA, SinaLoginHandler.class);
        handlerClassMap.put(ThirdPlatform.WEIXIN, WeixinLoginHandler.class);
    }

    public void sendCaptcha(Context context, String countryId, String content, CaptchaType type,
                            OnSendCaptchaStateListener onSendCaptchaStateListener) {
        // A new task is built per call and nothing is kept for later.
        CaptchaSendTask task = new CaptchaSendTask(context, countryId, content, type, onSendCaptchaStateListener);
        task.start();
    }

    public void loginWithAuthCode(final Activity activity, final String countryId, final String phone,
                                  String verifyCode, final boolean keepActivity, final boolean autoLogin) {
        // Two stages: the auth-code task supplies the two values that SmsLoginTask then logs in
        // with. Errors only show a toast when the message is non-empty.
        AuthCodeSendTask authCodeSendTask = new AuthCodeSendTask(activity, countryId, phone, verifyCode,
                new AuthCodeSendTask.AuthCodeCallback() {
                    @Override
                    public void onSuccess(String areaCode, String account) {
                        new SmsLoginTask(activity, areaCode, account)
                                .setKeepActivity(keepActivity)
                                .setAutoLogin(autoLogin)
                                .start();
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (!StringUtils.isNullOrEmpty(message)) {
                            ToastUtil.show(activity, message);
                        }
                    }
                });
        authCodeSendTask.start();
    }


    public void loginWithPasswordTask(Activity activity, String username, String password,
                                      boolean keepActivity, boolean autoLogin) {
        PasswordLoginTask passwordLoginTask = new PasswordLoginTask(activity, username, password);
        passwordLoginTask.setKeepActivity(keepActivity)
                .setAutoLogin(autoLogin)
                .start();
    }

    public void loginWithThirdPlatform(Activity activity, ThirdPlatform thirdPlatform, boolean autoLogin) {
        // Defaults promptOnFail to true.
        loginWithThirdPlatform(activity, thirdPlatform, autoLogin, true);
    }

    public void loginWithThirdPlatform(Activity activity, ThirdPlatform thirdPlatform, boolean autoLogin, boolean promptOnFail) {
        // getHandler attaches the activity and caches the handler before the flags are applied and
        // login() starts.
        final LoginHandler handler = getHandler(activity, thirdPlatform);
        if (handler != null) {
            handler.setAutoLogin(autoLogin);
            handler.setPromptOnFail(promptOnFail);
            handler.login();
        } else {
            // A null or unmapped platform produces only this warning; no callback signals the
            // failure.
            Logger.logWarn("LoginHandlerRegistry", "Not currently support" + thirdPlatform);
        }
    }

    public void checkAccountToken(Context context, Account account, boolean showDialog,
                                  boolean autoLogin, CheckTokenTask.Callback callback) {
        // Unpacks userId and token from the account, so a null account throws NullPointerException
        // here.
        checkToken(context, account.getUserId(), account.getToken(), showDialog, autoLogin, callback);
    }

    public void checkToken(Context context, long userId, String token, boolean showDialog,
                           boolean autoLogin, CheckTokenTask.Callback callback) {
        CheckTokenTask task = new CheckTokenTask(context, userId, token, showDialog, autoLogin, callback);
        task.execute();
    }

    public LoginHandler getHandler(Activity activity, ThirdPlatform thirdPlatform) {
        if (thirdPlatform == null) {
            return null;
        }

        // A cached handler for the same platform is reused with its state; otherwise a new one is
        // made reflectively.
        LoginHandler handler = findHandler(thirdPlatform);
        if (handler == null) {
            handler = createHandler(thirdPlatform);

            if (handler != null) {
                // Clearing before the put drops any handler for another platform, so a login on a
                // second platform replaces the first one's result routing.
                handlerMap.clear();
                handlerMap.put(thirdPlatform, handler);
            }
        }
        if (handler != null) {
            // The activity is attached on every call, including reuse, so the handler refers to
            // the most recent caller.
            handler.attachActivity(activity);
        }
        return handler;
    }

    public LoginHandler findHandler(ThirdPlatform thirdPlatform) {
        // Returns null both for a missing key and for a key mapped to null.
        return handlerMap.containsKey(thirdPlatform) ? handlerMap.get(thirdPlatform) : null;
    }

    private LoginHandler createHandler(ThirdPlatform thirdPlatform) {
        Class<? extends LoginHandler> clazz = handlerClassMap.get(thirdPlatform);
        if (clazz != null) {
            try {
                // Needs an accessible no-arg constructor; a reflective failure is printed and
                // turns into a null return.
                return clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void loginWithPassword(Activity activity, String username, String password, boolean showLoading) {
        // Rapid repeat calls are dropped by ClickChecker before any validation.
        if (ClickChecker.isFastClick()) return;
        // An empty username or password is only written to logcat, and the caller gets no
        // callback.
        if (TextUtils.isEmpty(username)) {
            Log.e("LoginHandlerRegistry", "username is empty");
        } else if (TextUtils.isEmpty(password)) {
            Log.e("LoginHandlerRegistry", "password is empty");
        } else {
            // A new handler is built per call and never stored in handlerMap, so onActivityResult
            // does not reach it.
            TortatixPassportAuthHandler tortatixHandler = new TortatixPassportAuthHandler(activity);
            tortatixHandler.setShowLoading(showLoading);
            tortatixHandler.verifyAccount(username, password);
        }
    }

    public void loginWithAccessToken(final Activity activity, String accessToken, boolean keepActivity, boolean autoLogin) {
        if (ClickChecker.isFastClick()) return;
        if (TextUtils.isEmpty(accessToken)) {
            Log.e("LoginHandlerRegistry", "accessToken is empty");
        } else {
            // The third constructor argument is fixed at true.
            OneClickLoginTask oneClickLoginTask = new OneClickLoginTask(activity, accessToken, true);
            oneClickLoginTask.setKeepActivity(keepActivity)
                    .setAutoLogin(autoLogin)
                    .start();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("LoginHandlerRegistry", "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        // Each cached handler that supports SSO gets the result and is then removed; handlers
        // without SSO support stay cached.
        for (Map.Entry<ThirdPlatform, LoginHandler> entry : handlerMap.entrySet()) {
            if (entry.getValue().isSsoSupported()) {
                entry.getValue().onActivityResult(requestCode, resultCode, data);
                handlerMap.remove(entry.getKey());
            }
        }
    }

    public void onWeixinResp(BaseResp resp) {
        // The WEIXIN entry is removed once the response is delivered, and also when the key maps
        // to null.
        if (handlerMap.containsKey(ThirdPlatform.WEIXIN)) {
            WeixinLoginHandler handler = (WeixinLoginHandler) handlerMap.get(ThirdPlatform.WEIXIN);
            if (handler != null) {
                handler.onResp(resp);
            }
            handlerMap.remove(ThirdPlatform.WEIXIN);
        }
    }

}
