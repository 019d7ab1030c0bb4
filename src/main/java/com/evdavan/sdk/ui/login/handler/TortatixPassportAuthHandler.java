/*
 * Checks a username and password against the passport service in two requests.
 * requestTortatixLogin queries the username and gets a password key and whether a slider captcha
 * is needed. The password is then encrypted with that key and submitted, along with the captcha
 * token when one was solved. verifyAccount ends by starting an AccountLoginTask, while
 * verifyAccountWithCallback records analytics, looks up the passport and reports to the caller's
 * callback. The activity is held weakly, and each step stops quietly once it is gone.
 */
package com.evdavan.sdk.ui.login.handler;

import android.app.Activity;
import android.content.Context;

import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.TortatixLoginData;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.PassportLoginInfo;
import com.evdavan.sdk.bean.CaptchaResult;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.net.passport.PassportRequest;
import com.evdavan.sdk.net.passport.PassportCallbacks.Builder;
import com.evdavan.sdk.net.passport.PassportCallbacks.ResultSupplier;
import com.evdavan.sdk.net.passport.PassportCallbacks.SimpleCallback;
import com.evdavan.sdk.ui.login.SliderCaptchaDialogFragment;
import com.evdavan.sdk.ui.login.task.AccountLoginTask;
import com.evdavan.sdk.ui.setting.task.ActivityPassportTasks;
import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.AccountUtils;
import com.evdavan.sdk.util.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TortatixPassportAuthHandler {

    /**
     * Receives the result of the username query. onSuccess gets the parsed login data, and onFail
     * gets the server code and message.
     */
    public interface AuthCallback {

        void onSuccess(TortatixLoginData loginData);

        void onFail(int errorCode, String message);
    }

    private final WeakReference<Activity> activityRef;
    private boolean showLoading;
    private boolean promptOnFail;

    /**
     * The activity is held through a WeakReference, so this object does not keep it alive.
     */
    public TortatixPassportAuthHandler(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * When set, each request passes a progress string to the builder and AccountLoginTask shows
     * its dialog.
     */
    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    /**
     * A failed username query is only logged, so nothing outside hears of it. A failed password
     * login falls to SimpleCallback's default handling.
     */
    public void verifyAccount(final String username, final String password) {
        final Activity activity = activityRef.get();
        if (activity != null) {
            requestTortatixLogin(username, new AuthCallback() {

                @Override
                public void onSuccess(final TortatixLoginData loginData) {
                    // When a captcha is required, the password is not sent until the dialog
                    // reports a verified result. A reset only shows a toast.
                    if (loginData.isCaptchaRequired()) {
                        SliderCaptchaDialogFragment dialog = SliderCaptchaDialogFragment.newInstance(activityRef.get(),
                                loginData);
                        dialog.setCaptchaListener(new SliderCaptchaDialogFragment.SliderCaptchaListener() {

                            @Override
                            public void onCaptchaReset() {
                                Logger.logWarn("TortatixPassportAuthTasks", "onTicketInvalid: ");
                                ToastUtil.show(activity,
                                        ResourceUtils.getString(activity, "lib_tips_captcha_ticket_invalid"));
                            }

                            @Override
                            public void onCaptchaVerified(CaptchaResult result) {
                                ToastUtil.show(activity,
                                        ResourceUtils.getString(activity, "lib_tips_captcha_verify_finish"));
                                // 校验成功后提交登录请求
                                String captchaToken = String.format("%s;%s", result.getTicket(), result.getRandStr());
                                // The captcha token joins ticket and random string with a
                                // semicolon, so ticket "t1" and rand "r9" give "t1;r9". The plain
                                // password goes through AccountUtils.encryptPassword with the key
                                // from the username query before it is submitted.
                                submitLogin(username, AccountUtils.encryptPassword(password, loginData.getPasswordKey()),
                                        captchaToken, loginData.getExtra());
                            }
                        });
                        // The dialog uses the platform fragment manager of the activity taken at
                        // the start of this call.
                        dialog.show(activity.getFragmentManager(), "slider_captcha_dialog");
                    } else {
                        // Without a captcha, loginDirect passes null for both captcha token and
                        // extra.
                        loginDirect(username, AccountUtils.encryptPassword(password, loginData.getPasswordKey()));
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    Logger.logWarn("TortatixPassportAuthTasks", "authorize onFail: code = " + code + "; message is "
                            + message);
                }
            });
        }
    }

    /**
     * Follows the same path as verifyAccount but reports to callback, which may be null. A failed
     * query goes to onFail. A successful login moves on to a passport lookup, whose result reaches
     * callback from there.
     */
    public void verifyAccountWithCallback(final String username, final String password,
            final RequestCallback<ActivityWmPassport> callback) {
        final Activity activity = activityRef.get();
        if (activity != null) {
            requestTortatixLogin(username, new AuthCallback() {

                @Override
                public void onSuccess(final TortatixLoginData loginData) {
                    if (loginData.isCaptchaRequired()) {
                        SliderCaptchaDialogFragment dialog = SliderCaptchaDialogFragment.newInstance(activityRef.get(),
                                loginData);
                        dialog.setCaptchaListener(new SliderCaptchaDialogFragment.SliderCaptchaListener() {

                            @Override
                            public void onCaptchaReset() {
                                Logger.logWarn("TortatixPassportAuthTasks", "onTicketInvalid: ");
                                ToastUtil.show(activity,
                                        ResourceUtils.getString(activity, "lib_tips_captcha_ticket_invalid"));
                            }

                            @Override
                            public void onCaptchaVerified(CaptchaResult result) {
                                ToastUtil.show(activity,
                                        ResourceUtils.getString(activity, "lib_tips_captcha_verify_finish"));
                                // 校验成功后提交登录请求
                                String captchaToken = String.format("%s;%s", result.getTicket(), result.getRandStr());
                                // The same token format as in verifyAccount, but the login
                                // continues on the callback path.
                                submitLoginWithCallback(username,
                                        AccountUtils.encryptPassword(password, loginData.getPasswordKey()),
                                        captchaToken, loginData.getExtra(), callback);
                            }
                        });
                        dialog.show(activity.getFragmentManager(), "slider_captcha_dialog");
                    } else {
                        // With no captcha, null token and extra are passed on, and callback goes
                        // with them.
                        loginDirectWithCallback(username,
                                AccountUtils.encryptPassword(password, loginData.getPasswordKey()), callback);
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    Logger.logWarn("TortatixPassportAuthTasks", "authorize onFail: code = " + code + "; message is "
                            + message);
                    if (callback != null) {
                        callback.onFail(code, message);
                    }
                }
            });
        }
    }

    /**
     * The query runs inside the supplier handed to RequestExecutor. Each result first gets
     * SimpleCallback's default handling, then goes to callback. A failure with a null result
     * reaches callback in neither branch.
     */
    private void requestTortatixLogin(final String username, final AuthCallback callback) {
        final Context context = activityRef.get();
        if (context != null) {
            Builder<TortatixLoginData> builder = new Builder<TortatixLoginData>()
                    .setSupplier(new ResultSupplier<TortatixLoginData>() {
                        @Override
                        public NetworkResult<TortatixLoginData> supply() {
                            // The username query uses the context captured when the request was
                            // built, not a fresh read of the weak reference.
                            return new PassportRequest(context).queryUsername(username);
                        }
                    }).setCallback(new SimpleCallback<TortatixLoginData>() {
                        @Override
                        public void onSuccess(NetworkResult<TortatixLoginData> result) {
                            super.onSuccess(result);
                            if (callback != null) {
                                callback.onSuccess(result.getData());
                            }
                        }

                        @Override
                        public void onFailure(NetworkResult<TortatixLoginData> result) {
                            super.onFailure(result);
                            if (callback != null && result != null) {
                                callback.onFail(result.getCode(), result.getMessage());
                            }
                        }
                    });
            if (showLoading) {
                // When showLoading is set, the "verifying account and password" string goes to the
                // builder's setUsername.
                builder.setUsername(ResourceUtils.getString(context, "lib_verifying_account_and_password"));
            }
            RequestExecutor.getInstance().executeWithCallback(context, builder.build());
        }
    }

    /**
     * Submits without a captcha, so loginWithPassword gets null for captchaToken and extra.
     */
    private void loginDirect(String username, String password) {
        submitLogin(username, password, null, null);
    }

    /**
     * Sends the encrypted password for the verifyAccount path. The AccountLoginTask that follows
     * does the rest of the sign-in.
     */
    private void submitLogin(final String username, final String password, final String captchaToken,
            final String extra) {
        final Activity activity = activityRef.get();
        if (activity != null) {
            Builder<PassportLoginInfo> builder = new Builder<PassportLoginInfo>()
                    .setSupplier(new ResultSupplier<PassportLoginInfo>() {
                        @Override
                        public NetworkResult<PassportLoginInfo> supply() {
                            // The client id is read from a fresh look-up of the weak reference
                            // when the request runs, and is turned into text with String.valueOf.
                            String clientId = String.valueOf(EvdavanConfig.getInstance().getClientId(activityRef.get()));
                            return new PassportRequest(activity).loginWithPassword(username, password, clientId,
                                    captchaToken, extra);
                        }
                    }).setCallback(new SimpleCallback<PassportLoginInfo>() {
                        @Override
                        public void onSuccess(NetworkResult<PassportLoginInfo> result) {
                            super.onSuccess(result);
                            // Only success is handled here, and failures get SimpleCallback's
                            // default onFailure. The task takes promptOnFail as keep-activity and
                            // showLoading as show-dialog.
                            new AccountLoginTask(activity, result.getData()).setKeepActivity(promptOnFail)
                                    .setShowDialog(showLoading).start();
                        }
                    });
            if (showLoading) {
                builder.setUsername(ResourceUtils.getString(activity, "lib_verifying_account_and_password"));
            }
            RequestExecutor.getInstance().executeWithCallback(activity, builder.build());
        }
    }

    private void loginDirectWithCallback(String username, String password,
            RequestCallback<ActivityWmPassport> callback) {
        // Submits with null captcha token and extra, keeping the caller's callback.
        submitLoginWithCallback(username, password, null, null, callback);
    }

    /**
     * Sends the encrypted password for the callback path. Both outcomes are recorded as analytics
     * events before anything is reported.
     */
    private void submitLoginWithCallback(final String username, final String password, final String captchaToken,
            final String extra, final RequestCallback<ActivityWmPassport> callback) {
        final Activity activity = activityRef.get();
        if (activity != null) {
            Builder<PassportLoginInfo> builder = new Builder<PassportLoginInfo>()
                    .setSupplier(new ResultSupplier<PassportLoginInfo>() {
                        @Override
                        public NetworkResult<PassportLoginInfo> supply() {
                            String clientId = String.valueOf(EvdavanConfig.getInstance().getClientId(activityRef.get()));
                            return new PassportRequest(activity).loginWithPassword(username, password, clientId,
                                    captchaToken, extra);
                        }
                    }).setCallback(new SimpleCallback<PassportLoginInfo>() {
                        @Override
                        public void onSuccess(NetworkResult<PassportLoginInfo> result) {
                            super.onSuccess(result);
                            PassportLoginInfo loginInfo = result.getData();
                            // Both analytics events start from the map of context uid. Success
                            // adds the passport uid under "wanmeiuid", and failure adds the result
                            // code under "errorCode", so code 1001 becomes "1001".
                            HashMap<String, String> map = RequestParams.getContextUidMap(activity);
                            map.put("wanmeiuid", String.valueOf(loginInfo.getUid()));
                            Analytics.getInstance().onEvent(activity, "validateTortatixPassportSuccess", map);
                            // The login token and uid go to queryPassport, which reports the
                            // passport through callback. This method never calls callback on
                            // success itself.
                            ActivityPassportTasks.queryPassport(activity, loginInfo.getToken(),
                                    String.valueOf(loginInfo.getUid()), callback);
                        }

                        @Override
                        public void onFailure(NetworkResult<PassportLoginInfo> result) {
                            super.onFailure(result);
                            HashMap<String, String> map = RequestParams.getContextUidMap(activity);
                            map.put("errorCode", String.valueOf(result.getCode()));
                            Analytics.getInstance().onEvent(activity, "validateTortatixPassportFail", map);
                            if (callback != null) {
                                // The callback is told of the failure only after the fail event
                                // has been recorded.
                                callback.onFail(result.getCode(), result.getMessage());
                            }
                        }
                    });
            if (showLoading) {
                builder.setUsername(ResourceUtils.getString(activity, "lib_verifying_account_and_password"));
            }
            RequestExecutor.getInstance().executeWithCallback(activity, builder.build());
        }
    }
}
