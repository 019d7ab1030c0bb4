/*
 * Process-wide singleton that drives a channel implementation loaded from a jar through init,
 * login, logout, payment and role reporting, and returns results to the game's callbacks on the UI
 * thread. init() resets state and starts three tracks: a splash screen, analytics start-up and
 * channel init; for delay-init channels, channel init waits for analytics. Each track calls
 * notifyInitResult, so the game hears success only once all three report SUCCESS. Login and logout
 * tasks rely on checkInterval, checkInit and checkLogin here, and their listeners write back into
 * loggedIn, loginCallback and clearSession. A payment first creates a server order through
 * PayAction and only then starts the channel's own payment.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brimemex.onesdk.analytics.InnerAnalyticsAPI;
import com.brimemex.onesdk.analytics.OneSDKAnalyticsAPI;
import com.brimemex.onesdk.onesdkcore.action.LoginAction;
import com.brimemex.onesdk.onesdkcore.action.PayAction;
import com.brimemex.onesdk.onesdkcore.action.SubmitUserInfoAction;
import com.brimemex.onesdk.onesdkcore.bean.OneSDKAccount;
import com.brimemex.onesdk.onesdkcore.bean.OneSDKAppInfo;
import com.brimemex.onesdk.onesdkcore.bean.OneSDKOrderInfo;
import com.brimemex.onesdk.onesdkcore.bean.OneSDKRoleInfo;
import com.brimemex.onesdk.onesdkcore.config.ChannelsReader;
import com.brimemex.onesdk.onesdkcore.config.ConfigReader;
import com.brimemex.onesdk.onesdkcore.locale.OneSDKLocalConfig;
import com.brimemex.onesdk.onesdkcore.net.DownloadParams;
import com.brimemex.onesdk.onesdkcore.net.NetworkConfig;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback.ICompleteCallback;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback.IInitCallback;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback.ILogoutCallback;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback.IPayCallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKContext;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKChannel;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKChannelUserInfo;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKIdentification;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKPurchaseInfo;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.openonesdk.SDKMultidexApplication;
import com.brimemex.onesdk.onesdkcore.param.BaseLoginParams;
import com.brimemex.onesdk.onesdkcore.param.BaseOrderParams;
import com.brimemex.onesdk.onesdkcore.param.DefaultOrderParams;
import com.brimemex.onesdk.onesdkcore.param.Param;
import com.brimemex.onesdk.onesdkcore.param.Purchase2PayParams;
import com.brimemex.onesdk.onesdkcore.util.AppUtil;
import com.brimemex.onesdk.onesdkcore.util.ChannelUtil;
import com.brimemex.onesdk.onesdkcore.util.DeviceInfoUtil;
import com.brimemex.onesdk.onesdkcore.util.JarLoader;
import com.brimemex.onesdk.onesdkcore.util.JsonUtil;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;
import com.brimemex.onesdk.onesdkcore.util.ToastUtil;
import com.brimemex.onesdk.onesdkcore.util.exception.ConfigException;
import com.brimemex.onesdk.onesdkcore.util.exception.ParamException;
import com.wellevia.framework.base.ad.BaseframeworkAccessType;
import com.wellevia.framework.base.device.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * <ol>
 * <li>OneSDK中的各种参数和回调</li>
 * <li>负责反射调用通道接口</li>
 * </ol>
 */
public final class OneSDKCoreManager {
    /**
     * Set by loadChannel, which the constructor calls, and read directly by LoginTask and
     * LogoutTask as well as by most methods here.
     */
    static OneSDKChannelBase channelBase;
    /**
     * Declared after channelBase and before gameActivity, so the constructor's loadChannel runs
     * while gameActivity is still unassigned.
     */
    private static final OneSDKCoreManager instance = new OneSDKCoreManager();
    /**
     * The three track states start as PROCESSING and are reset by each accepted init().
     * sdkInitState becomes SUCCESS when the splash ends, analyticsInitState when the handler
     * message fires, and channelInitState follows the channel's init callback.
     */
    private InitState sdkInitState = InitState.PROCESSING;
    private InitState channelInitState = InitState.PROCESSING;
    private InitState analyticsInitState = InitState.PROCESSING;
    private int appId;
    private int channelId;
    private String appKey;
    private String channelName;
    private String channelVersion;
    /**
     * Passed to onInitFailed: either the channel's failure message or "initFail" when doInit
     * throws.
     */
    private String failMessage;
    /**
     * Time in milliseconds of the last accepted call for each operation type, kept for
     * checkInterval; a rejected call leaves it unchanged.
     */
    private ArrayMap<OperationType, Long> lastCallTimes = new ArrayMap<>();
    /**
     * Initialized after the singleton is built and refreshed at the start of each init().
     * UI-thread posting in this class and in the login runnables goes through this activity.
     */
    static Activity gameActivity = OneSDKContext.getGameActivity();
    private static OneSDKAppInfo appInfo;
    private static OneSDKAccount account;
    /**
     * Cleared by init, a successful login, an exit-server report and clearSession. When it is
     * null, purchase uses "0" for VIP and level.
     */
    static OneSDKRoleInfo roleInfo;
    /**
     * In the shown code, set true only by LoginOneSDKSucceedRunnable and false by init and
     * clearSession. checkLogin and isLoggedIn read it.
     */
    boolean loggedIn;
    private static OneSDKOrderInfo orderInfo;
    private ConfigReader configReader;
    private IInitCallback initCallback;
    /**
     * Package-visible so the login runnables can report through it; replaced by init and by
     * setLoginCallback.
     */
    IOneSDKAPICallback.ILoginCallback loginCallback;
    private ILogoutCallback logoutCallback;
    private IPayCallback payCallback;
    /**
     * Built in init as Android_<channelName>_v<channelVersion>_<appId>.config and passed to the
     * config reader in doInit.
     */
    private static String configFileName;

    /**
     * Loading here means channelBase exists as soon as the class is initialized, before init()
     * reads the channel id, name and version from it.
     */
    private OneSDKCoreManager() {
        loadChannel();
    }

    enum OperationType {
        /**
         * init操作
         */
        INIT,
        /**
         * login操作
         */
        LOGIN,
        /**
         * pay操作
         */
        PAY,
        /**
         * logout操作
         */
        LOGOUT
    }

    /**
     * Message code that tags the analytics-wait message, so hasMessages and removeMessages in
     * startAnalytics touch only that message; the value is this object's hash code.
     */
    private final int handlerWhat = hashCode();
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sent the
     * message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reached once per init, either after the 3 s delay or earlier when analytics reports
            // ready. It marks analytics done, then either starts a delay-init channel now or
            // re-checks the overall result (a channel failure has been reported already).
            if (msg != null && msg.what == handlerWhat) {
                analyticsInitState = InitState.SUCCESS;
                // getChannelId reads appInfo, which doInit fills before the message is armed.
                if (ChannelUtil.isDelayInitChannel(gameActivity, String.valueOf(getChannelId()))) {
                    initChannel();
                } else if (channelInitState != InitState.FAIL) {
                    notifyInitResult();
                }
            }
        }
    };

    /**
     * Runs on the UI thread from init(). It validates the ids, fills app info and config, starts
     * the splash and analytics tracks, and starts channel init now unless the channel is
     * delay-init. Any exception marks the channel FAIL with "initFail" and reports at once. For
     * example, appId 0 throws the ConfigException, so onInitFailed("initFail") is sent and no
     * splash is shown.
     */
    private void doInit() {
        DeviceUtils.getDeviceUUID(gameActivity, BaseframeworkAccessType.DOMESTIC, null);
        try {
            if (appId <= 0 || TextUtils.isEmpty(appKey) || channelId <= 0) {
                throw new ConfigException("mAppId <= 0 || TextUtils.isEmpty(mAppKey) || mChannelId <= 0");
            }
            // Must come first: getChannelId and the isDelayInitChannel check below read the
            // channel id through appInfo.
            fillAppInfo();
            // setupConfig can throw JSONException, which lands in the catch below like any other
            // failure.
            setupConfig(appKey, channelVersion, configFileName, channelBase.getConfigReader());
            // Network mode and timeout come from the channel and are set before analytics or
            // channel init start.
            DownloadParams.setNetMode(channelBase.initOneSDKDevEnv().getNetMode());
            NetworkConfig.setTimeout(channelBase.getChannelNetworkTimeout());

            // The splash's 3 s timer is what completes the SDK track.
            showSplashScreen();
            startAnalytics();
            // Delay-init channels are started from the handler instead, once analytics is ready or
            // the 3 s fallback fires.
            if (!ChannelUtil.isDelayInitChannel(gameActivity, String.valueOf(getChannelId()))) {
                initChannel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Recorded on the channel track because notifyInitResult treats only an sdk or channel
            // FAIL as failure; analytics never fails init.
            channelInitState = InitState.FAIL;
            failMessage = "initFail";
            notifyInitResult();
        }
    }

    /**
     * Arms the 3 s fallback before registering the ready listener. If analytics reports ready
     * first, the pending message is replaced by an immediate one. If it reports after the fallback
     * has fired, hasMessages is false and nothing more is sent.
     */
    private void startAnalytics() {
        handler.sendEmptyMessageDelayed(handlerWhat, 3000);
        InnerAnalyticsAPI.addOnInitListener(new InnerAnalyticsAPI.OnInitListener() {
            @Override
            public void onInit() {
                // Posting to the handler keeps the hasMessages check and the resend on the main
                // thread, whatever thread onInit is called on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler.hasMessages(handlerWhat)) {
                            handler.removeMessages(handlerWhat);
                            handler.sendEmptyMessage(handlerWhat);
                        }
                    }
                });
            }
        });
        InnerAnalyticsAPI.getInstance().logStartSDK();
        InnerAnalyticsAPI.getInstance().logStartGame();
        OneSDKAnalyticsAPI.getInstance();
    }

    /**
     * The static appInfo is reused across inits and the fields below are overwritten each time.
     * The scheme versions come from the channel.
     */
    private void fillAppInfo() {
        if (appInfo == null) {
            appInfo = new OneSDKAppInfo();
        }
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        appInfo.setChannelId(channelId);
        appInfo.setChannelName(channelName);
        appInfo.setChannelVersion(channelVersion);
        appInfo.setLoginSchemeVersion(channelBase.getLoginSchemeVersion());
        appInfo.setPaySchemeVersion(channelBase.getPaySchemeVersion());
    }

    /**
     * Shows the splash asset that matches the orientation in a full-screen dialog that cannot be
     * cancelled, and after 3 s completes the SDK track. Any exception, such as a missing asset,
     * skips the dialog and completes the SDK track without the 3 s wait.
     */
    private void showSplashScreen() {
        InputStream is = null;
        try {
            String fileName;
            switch (gameActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    fileName = "common_flash_landscape.png";
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    fileName = "common_flash_portrait.png";
                    break;
                default:
                    fileName = null;
                    break;
            }
            is = gameActivity.getAssets().open(fileName);
            // The stream is only needed for this decode and is closed in finally whether or not
            // the dialog is shown.
            final BitmapDrawable drawable = new BitmapDrawable(gameActivity.getResources(), BitmapFactory.decodeStream(is));
            final Dialog dialog = new Dialog(gameActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                // Hides the status and navigation bars and removes padding; on Android 9 and later
                // the window also extends into a short-edge display cutout, so the image fills the
                // screen.
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams wl = window.getAttributes();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wl.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
            }
            LinearLayout layout = new LinearLayout(gameActivity);
            // setBackground exists only from API 16, hence the deprecated fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackground(drawable);
            } else {
                //noinspection deprecation
                layout.setBackgroundDrawable(drawable);
            }
            dialog.setContentView(layout, new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            // Cannot be cancelled, so the back key cannot close the splash before the timer does.
            dialog.setCancelable(false);
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            dialog.show();
            // The Timer fires on its own thread, so the dismissal returns to the UI thread. If the
            // activity is finishing by then, neither dismiss nor onSplashFinished runs and
            // sdkInitState stays PROCESSING.
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    gameActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!gameActivity.isFinishing()) {
                                dialog.dismiss();
                                // After a channel failure, onInitFailed has already been sent;
                                // skipping here avoids a second failure report.
                                if (channelInitState != InitState.FAIL) {
                                    onSplashFinished();
                                }
                            }
                        }
                    });
                }
            }, 3000);
        } catch (Exception e) {
            LogUtil.w("OneSDKCore", e.getMessage());
            // Posted through the activity like the timer path, so the SDK track completes at once
            // on the UI thread instead of after 3 s.
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSplashFinished();
                }
            });
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Completes the SDK track. If the other tracks are still PROCESSING, notifyInitResult sends
     * nothing yet.
     */
    private void onSplashFinished() {
        sdkInitState = InitState.SUCCESS;
        notifyInitResult();
    }

    /**
     * The states are read when the posted runnable runs, not when this is called. Success needs
     * all three tracks at SUCCESS; failure needs sdk or channel at FAIL. Any other mix sends
     * nothing and waits for the next track to call in. For example, channel SUCCESS while the
     * splash is still showing sends nothing.
     */
    private synchronized void notifyInitResult() {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sdkInitState == InitState.SUCCESS && channelInitState == InitState.SUCCESS && analyticsInitState == InitState.SUCCESS) {
                    initCallback.onInitSucceed();
                } else if (sdkInitState == InitState.FAIL || channelInitState == InitState.FAIL) {
                    initCallback.onInitFailed(failMessage);
                }
            }
        });
    }

    /**
     * Resets the channel track, then hands the channel a listener whose callbacks each end in
     * notifyInitResult.
     */
    private synchronized void initChannel() {
        channelInitState = InitState.PROCESSING;
        channelBase.onInitImpl(new IChannelInit() {
            @Override
            public void onChannelInitSucceed() {
                channelInitState = InitState.SUCCESS;
                // Delay-init channels also run an extra init function named by ChannelUtil, but
                // only when the name is non-empty and the channel supports it. Its result goes to
                // an empty listener and does not affect init.
                if (ChannelUtil.isDelayInitChannel(gameActivity, String.valueOf(getChannelId()))) {
                    String executableName = ChannelUtil.getInitFunctionName();
                    if (TextUtils.isEmpty(executableName) || !isFunctionSupported(executableName)) {
                        LogUtil.d("OneSDKCore", executableName + ":false");
                    } else {
                        LogUtil.d("OneSDKCore", executableName + ":true");
                        callCommonFunction(executableName, new OneSDKParam(new HashMap<>(0)), new IOneSDKListener() {
                            @Override
                            public void onOneSDKListenerCallBack(int code, String message) {
                            }
                        });
                    }
                }
                notifyInitResult();
            }

            @Override
            public void onChannelInitFail(String msg) {
                channelInitState = InitState.FAIL;
                failMessage = msg;
                notifyInitResult();
            }
        });
    }

    /**
     * Tests the sdk and channel tracks but not analytics, and shows the not-initialized toast on
     * failure. isInitialized is the same test without the toast.
     */
    final boolean checkInit() {
        if (sdkInitState != InitState.SUCCESS || channelInitState != InitState.SUCCESS) {
            LogUtil.d("OneSDKCore", "checkInit false");
            ToastUtil.makeToast(gameActivity, OneSDKLocalConfig.getInstance().CORE_NO_INIT);
            return false;
        }
        return true;
    }

    final void showFloatView() {
        channelBase.showFloatViewImpl();
    }

    /**
     * The not-logged-in toast is a side effect, so call this only where the user should see it.
     */
    final boolean checkLogin() {
        if (!loggedIn) {
            LogUtil.d("OneSDKCore", "checkLogin false");
            ToastUtil.makeToast(gameActivity, OneSDKLocalConfig.getInstance().CORE_NO_LOGIN);
        }
        return loggedIn;
    }

    private void dismissFloatView() {
        channelBase.dismissFloatViewImpl();
    }

    /**
     * SDK的单例
     *
     * @return the instance.
     */
    public static OneSDKCoreManager getInstance() {
        return instance;
    }

    /**
     * Substitutes a no-op for null, so the channel's report methods always receive a callback they
     * can invoke.
     */
    private ICompleteCallback wrapCompleteCallback(
            ICompleteCallback completeCallback) {
        if (completeCallback == null) {
            completeCallback = new ICompleteCallback() {
                @Override
                public void onComplete() {
                }
            };
        }
        return completeCallback;
    }

    /**
     * pay() calls this on the UI thread after the throttle, init and login checks, and turns its
     * ParamExceptions into onPayFailed. PayAction first creates the server order. Only when that
     * order succeeds is the channel's own payment started, with channelPay as its listener.
     */
    private void doPay(final OneSDKOrderParams orderParams) {
        if (appInfo == null) {
            throw new ParamException("appInfo is null");
        }
        if (account == null) {
            throw new ParamException("account is null");
        }
        if (orderParams == null) {
            throw new ParamException("orderParams is null");
        }
        // Validation happens before onPayInit, so the channel only receives parameters that passed
        // it.
        orderParams.validate();
        BaseOrderParams payParams = channelBase.onPayInit(orderParams);
        // If the channel returns null from onPayInit, DefaultOrderParams are built from the same
        // order.
        if (payParams == null) {
            payParams = new DefaultOrderParams(orderParams);
        }
        LogUtil.d("OneSDKCore", "OneSDKOrderParams:" + JsonUtil.toJson(orderParams));
        // Listener for the channel's payment. It holds the order id so every result names its
        // order, and posts channel results to the UI thread before calling payCallback.
        final ChannelPay channelPay = new ChannelPay() {
            // Stays null until the server order succeeds, so an order failure reports a null order
            // id.
            private String mOrderId;

            @Override
            void setOrderId(String orderId) {
                mOrderId = orderId;
            }

            @Override
            public void onOneSDKPayOrderFailed(int errorCode, String msg) {
                LogUtil.d("OneSDKCore", "onOneSDKPayOrderFailed errorCode :" + errorCode + "\tmsg :" + msg);
                // Reached from the PayAction listener's posted runnable, so it is already on the
                // UI thread.
                payCallback.onPayFailed(mOrderId, "onOneSDKPayOrderFail：msg = " + msg + "\terrorCode = " + errorCode);
            }

            @Override
            public void onOneSDKPayOrderSucceed() {
                LogUtil.d("OneSDKCore", "onOneSDKPayOrderSucceed");
            }

            @Override
            public void onCommonChannelPayCancelled() {
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("OneSDKCore", "onCommonChannelPayCancelled");
                        payCallback.onPayCancelled(mOrderId);
                        // The cancelPayment and finishPayment analytics events carry only the
                        // order id; startPayment also adds the product id.
                        Map<String, String> vars = new HashMap<String, String>(1);
                        vars.put("orderId", mOrderId);
                        InnerAnalyticsAPI.getInstance().logEvent("cancelPayment", vars);
                    }
                });
            }

            @Override
            public void onCommonChannelPaySucceed() {
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("OneSDKCore", "onCommonChannelPaySucceed");
                        payCallback.onPaySucceed(mOrderId);
                        Map<String, String> vars = new HashMap<String, String>(1);
                        vars.put("orderId", mOrderId);
                        InnerAnalyticsAPI.getInstance().logEvent("finishPayment", vars);
                    }
                });
            }

            @Override
            public void onCommonChannelPayFail(final int errorCode, final String msg) {
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("OneSDKCore", "onCommonChannelPayFail errorCode :" + errorCode + "\tmsg :" + msg);
                        ToastUtil.makeToastChannelSDK(gameActivity, channelBase.getChannelName(),
                                OneSDKLocalConfig.getInstance().CORE_PAY_ERROR);
                        payCallback.onPayFailed(mOrderId, "onCommonChannelPayFail：msg = " + msg + "\terrorCode = " + errorCode);
                    }
                });
            }

            @Override
            public void onCommonChannelPayUnknow(final String msg) {
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("OneSDKCore", "onCommonChannelPayUnknow msg :" + msg);
                        payCallback.onPayUnkown(mOrderId, msg);
                    }
                });
            }
        };
        // Read before the asynchronous order request, so the startPayment event can include it.
        final String pid = payParams.getProductId();
        // PayAction calls this listener when the server order request ends; both outcomes are
        // forwarded to channelPay on the UI thread.
        new PayAction(gameActivity, orderParams, payParams, new IOneSDKChannelPay() {
            @Override
            public void onOneSDKPayOrderFailed(final int errorCode, final String msg) {
                LogUtil.d("OneSDKCore", "onOneSDKPayOrderFailed errorCode :" + errorCode + "\tmsg :" + msg);
                // A code from 9000 to 9999 with a non-empty message shows that message itself. For
                // example, 9001 with "limit reached" toasts that text, while code 500, or an empty
                // message, shows the generic order-failed toast.
                if (errorCode<10000&&errorCode>=9000&&!TextUtils.isEmpty(msg)) {
                    ToastUtil.makeToast(gameActivity, msg, false);
                } else {
                    ToastUtil.makeToastOneSDK(gameActivity, OneSDKLocalConfig.getInstance().CORE_ORDER);
                }
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelPay.onOneSDKPayOrderFailed(errorCode, msg);
                    }
                });
            }

            @Override
            public void onOneSDKPayOrderSucceed(final String extraOne, final String orderId) {
                LogUtil.d("OneSDKCore", "onOneSDKPayOrderSucceed orderId :" + orderId + "\textraOne :" + extraOne);
                // Only logs; the real work is in the runnable below.
                channelPay.onOneSDKPayOrderSucceed();
                gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set before onPayImpl, so any result channelPay passes on carries this
                        // order's id.
                        channelPay.setOrderId(orderId);
                        // extraOne from the server order is passed to the channel unchanged.
                        channelBase.onPayImpl(orderParams, extraOne, channelPay);
                        Map<String, String> vars = new HashMap<String, String>(1);
                        vars.put("orderId", orderId);
                        if (!TextUtils.isEmpty(pid)) {
                            vars.put("pid", pid);
                        }
                        InnerAnalyticsAPI.getInstance().logEvent("startPayment", vars);
                    }
                });
            }
        }).execute();
    }

    /**
     * Keeps the channel's reader for getInitConfig, getLoginConfig and getPayConfig, which return
     * data only after doInit gets this far.
     */
    private void setupConfig(String appKey, String channelVersion, String configFileName,
                             ConfigReader configReader) throws JSONException {
        this.configReader = configReader;
        this.configReader.setBasic(appKey, channelVersion);
        this.configReader.readConfigFileName(configFileName);
    }

    /**
     * Accepts one call per operation type every 2 s. For example, a LOGIN accepted at 10000 ms and
     * retried at 11500 ms gives a gap of 1500, which is not over 2000, so it is rejected without
     * moving the timestamp; a try at 12001 ms passes. The first call of a type compares against 0.
     * Types are tracked separately, so a LOGIN never blocks a PAY.
     */
    boolean checkInterval(OperationType type) {
        long time = System.currentTimeMillis();
        long lastTime = lastCallTimes.get(type) == null ? 0 : lastCallTimes.get(type);
        boolean result = time - lastTime > 2000;
        if (result) {
            lastCallTimes.put(type, time);
        }
        LogUtil.d("OneSDKCore", "checkInterval result = " + result);
        return result;

    }

    /**
     * 加载通道
     */
    public static void loadChannel() {
        // Does nothing once channelBase is set.
        if (channelBase == null) {
            // Synchronizes on SDKMultidexApplication.class because wait() needs that monitor. When
            // multidex is used but not yet loaded, the thread blocks until notified on that class
            // object or interrupted; an interrupt is only logged and loading goes on.
            synchronized (SDKMultidexApplication.class) {
                try {
                    if (SDKMultidexApplication.useMutiDex() && !SDKMultidexApplication.hasLoadMutiDex()) {
                        SDKMultidexApplication.class.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // On the constructor path gameActivity is not yet assigned, so the activity is
                // taken from OneSDKContext directly.
                JarLoader.getInstance().loadJar(OneSDKContext.getGameActivity(), "common.jar");
                JarLoader.getInstance().init();
                // The jar must be loaded and the loader initialized before the channel class can
                // be instantiated from it.
                channelBase = JarLoader.getInstance().newInstance(OneSDKChannelBase.class);
            }
        }
    }

    /**
     * 获取当前渠道的Identification。
     *
     * @return the Identification
     */
    public OneSDKIdentification getIdentification() {
        return channelBase.getChannelIdentification();
    }

    /**
     * 获取登录协议版本。
     *
     * @return the login scheme version
     */
    public String getLoginSchemeVersion() {
        // These getters read appInfo, so before the first doInit they return "" or 0;
        // getCurrentChannelId and getCurrentChannelName ask the channel directly instead.
        return appInfo == null ? "" : appInfo.getLoginSchemeVersion();
    }

    /**
     * 获取AppID。
     *
     * @return the app id
     */
    public int getAppId() {
        return appInfo == null ? 0 : appInfo.getAppId();
    }

    /**
     * 获取appKey。
     *
     * @return the app key
     */
    public String getAppKey() {
        return appInfo == null ? "" : appInfo.getAppKey();
    }

    /**
     * 获取OneSDK的渠道Id。
     *
     * @return the channel id
     */
    public int getChannelId() {
        return appInfo == null ? 0 : appInfo.getChannelId();
    }

    /**
     * 获取渠道名。
     *
     * @return the channel name
     */
    public String getChannelName() {
        return appInfo == null ? "" : appInfo.getChannelName();
    }

    /**
     * 获取渠道版本。
     *
     * @return the channel version
     */
    public String getChannelVersion() {
        return appInfo == null ? "" : appInfo.getChannelVersion();
    }

    /**
     * 获取支付协议版本。
     *
     * @return the pay scheme version
     */
    public String getPaySchemeVersion() {
        return appInfo == null ? "" : appInfo.getPaySchemeVersion();
    }

    /**
     * 获取订单信息。
     *
     * @return the OneSDK order info
     */
    public OneSDKOrderInfo getOrderInfo() {
        // Double-checked lazy creation; this class never resets the instance.
        if (orderInfo == null) {
            synchronized (OneSDKCoreManager.class) {
                if (orderInfo == null) {
                    orderInfo = new OneSDKOrderInfo();
                }
            }
        }

        return orderInfo;
    }

    /**
     * 重启游戏。
     */
    public void onActivityRestart() {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restart analytics are logged only when OneSDKDevFacade holds a non-zero app id.
                if (OneSDKDevFacade.INSTANCE.getAppId() != 0) {
                    InnerAnalyticsAPI.getInstance().logStartGame();
                    InnerAnalyticsAPI.getInstance().onRestart();
                }
            }
        });
    }

    /**
     * 获取OneSDK通道
     *
     * @return the channel base
     */
    public OneSDKChannelBase getChannelBase() {
        return channelBase;
    }

    /**
     * 初始化方法。
     *
     * @param appId            the app id
     * @param appKey           the app key
     * @param initCallback     init callback
     * @param loginCallback    login callback
     * @param logoutCallback   logout callback
     */
    public final void init(
            final int appId,
            final String appKey,
            final IInitCallback initCallback,
            final IOneSDKAPICallback.ILoginCallback loginCallback,
            final ILogoutCallback logoutCallback) {
        // Read again because the static field was captured when the class was initialized.
        gameActivity = OneSDKContext.getGameActivity();
        if (gameActivity == null) {
            throw new ConfigException("GameActivity is null");
        }
        // These checks throw on the caller's thread. Everything after is posted to the UI thread,
        // where a second init within 2 s is dropped without any callback.
        if (initCallback == null || loginCallback == null || logoutCallback == null) {
            throw new ConfigException("IInitCallBack || ILoginCallBack || ILogoutCallBack is null");
        }

        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!checkInterval(OperationType.INIT)) {
                    return;
                }

                // Each accepted init starts a fresh session: all three tracks, login state,
                // account and role are reset before the channel values are read again.
                sdkInitState = InitState.PROCESSING;
                channelInitState = InitState.PROCESSING;
                analyticsInitState = InitState.PROCESSING;
                loggedIn = false;
                account = null;
                roleInfo = null;
                OneSDKCoreManager.this.appId = appId;
                OneSDKCoreManager.this.appKey = appKey;
                // Id, name and version come from the loaded channel; the game supplies only appId
                // and appKey.
                channelId = channelBase.getChannelId();
                channelName = channelBase.getChannelName();
                channelVersion = channelBase.getChannelVersion();
                // For example, channel "demo", version "2.1" and appId 1001 give
                // Android_demo_v2.1_1001.config.
                configFileName = "Android" + "_" + channelName + "_" + "v" + channelVersion + "_" + appId + ".config";

                LogUtil.d("OneSDKCore", "channelId = " + channelId + "  channelName = "
                        + channelName + "  channelVersion = " + channelVersion);
                LogUtil.d("OneSDKCore", "configFileName = " + configFileName);

                OneSDKCoreManager.this.initCallback = initCallback;
                OneSDKCoreManager.this.loginCallback = loginCallback;
                OneSDKCoreManager.this.logoutCallback = logoutCallback;

                // In debug logging mode a modal reminder appears; show() does not block, so doInit
                // runs right after.
                if (LogUtil.isDebug()) {
                    new AlertDialog.Builder(gameActivity).setCancelable(false).setMessage("请注意，您的当前客户端开启了OneSDK的日志开启开关，请游戏研发同学在上线前，关闭相关日志开关代码，不然影响用户使用。").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }

                doInit();
            }
        });
    }

    /**
     * 登录操作
     *
     * @param loginParams the login params
     */
    protected void login(final Activity activity, final BaseLoginParams loginParams, final IOneSDKChannelLogin logic) {
        // Runs LoginAction on the UI thread without the throttle, init or login checks that
        // login() applies.
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                new LoginAction(activity, loginParams, logic).execute();
            }
        });
    }

    /**
     * set callback method.
     *
     * @param callback login callback
     */
    public void setLoginCallback(IOneSDKAPICallback.ILoginCallback callback) {
        this.loginCallback = callback;
    }

    /**
     * 设置退出登录的回调方法。
     *
     * @param callback logout callback
     */
    public void setLogoutCallback(ILogoutCallback callback) {
        this.logoutCallback = callback;
    }

    /**
     * 通道登录接口后，记录通道用户信息。
     *
     * @param userInfo the user info
     */
    public void submitChannelUserInfo(final OneSDKChannelUserInfo userInfo) {
        // Unlike the other report methods, this one is not posted to the UI thread.
        new SubmitUserInfoAction(gameActivity, userInfo).execute();
    }

    /**
     * pay进行支付操作。
     *
     * @param orderParams OrderParams
     * @param callback    PayCallback
     */
    public void pay(final OneSDKOrderParams orderParams, final IPayCallback callback) {
        gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Stored before the throttle check, so a call rejected by the 2 s window still
                // becomes the target of later pay results.
                payCallback = callback;
                if (!checkInterval(OperationType.PAY)) {
                    return;
                }

                // Each check shows its own toast; payCallback is not called in that case.
                if (!checkInit() || !checkLogin()) {
                    return;
                }

                // Only ParamException is turned into onPayFailed, with a null order id.
                try {
                    doPay(orderParams);
                } catch (ParamException e) {
                    payCallback.onPayFailed(null, e.getMessage());
                }
            }
        });
    }

    /**
     * 在利用OneSDK进行支付操作时，使用Item进行结算。
     *
     * @param item     Item
     * @param callback PayCallback
     */
    public void purchase(final OneSDKPurchaseInfo item, final IPayCallback callback) {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks init and login here and again inside pay(); only pay applies the 2 s
                // throttle.
                if (!checkInit() || !checkLogin()) {
                    return;
                }

                // A null conversion result still goes to pay, where doPay's null check reports it
                // through onPayFailed.
                OneSDKOrderParams params = Purchase2PayParams.convert(item);
                if (params != null) {
                    //将Purchase转换为OneSDKOrderParams后，补全其余的订单字段
                    params.setExchangeRate(1);
                    params.setBalance("0");
                    // VIP and level come from the last reported role, or "0" when no role has been
                    // reported since login or the last exit-server report.
                    params.setVip(roleInfo == null ? "0" : roleInfo.getVip());
                    params.setLv(roleInfo == null ? "0" : roleInfo.getLevel());
                    params.setPartyName("");
                    params.setCompany("");
                    params.setCurrencyName("");
                    params.setProductDesc(params.getProductName());
                    params.setAppName(AppUtil.getAppName(gameActivity));
                }
                // Already on the UI thread, so the runOnUiThread inside pay runs its body
                // immediately.
                pay(params, callback);
            }
        });
    }

    /**
     * 创建角色上报的接口。
     *
     * @param userInfo         the user info
     * @param completeCallback the complete callback
     */
    public void submitCreateRole(final OneSDKUserInfo userInfo, ICompleteCallback completeCallback) {
        // A null userInfo is ignored and the complete callback is never called. Otherwise the
        // cached role is updated before the channel gets the report, so purchase picks up the new
        // VIP and level.
        final ICompleteCallback callback = wrapCompleteCallback(completeCallback);
        if (userInfo != null) {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getRoleInfo().updateRoleInfo(userInfo);
                    LogUtil.d("OneSDKCore", "OneSDKUserInfo:" + JsonUtil.toJson(userInfo));
                    channelBase.submitCreateRoleUserinfo(userInfo, callback);
                }
            });
        }
    }

    /**
     * cp调用login方法。
     */
    public void login() {
        // LoginTask applies the throttle and init checks on the UI thread before handing the
        // channel a listener.
        gameActivity.runOnUiThread(new LoginTask(this));
    }

    /**
     * 通道退出失败的回调。
     *
     * @param msg the msg
     */
    public void onChannelLogoutFail(final String msg) {
        // Reached from LogoutChannelListener; logoutCallback is whichever init or
        // setLogoutCallback set last.
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("OneSDKCore", "onChannelLogoutFail msg :" + msg);
                logoutCallback.onLogoutFailed(msg);
            }
        });
    }

    /**
     * 公用方法调用通道接口。
     *
     * @param functionName the function name
     * @param params       the onesdk param
     * @param listener     callback listener
     */
    public void callCommonFunction(String functionName, OneSDKParam params, IOneSDKListener... listener) {
        // Unsupported names are only logged; the listeners are not called, so a caller waiting on
        // them gets no answer.
        if (channelBase.commonIsSupportFunction(functionName)) {
            LogUtil.d("OneSDKCore", "onesdkCommonCallFunction :" + functionName + ": true");
            channelBase.commonCallFunction(functionName, params, listener);
        } else {
            LogUtil.d("OneSDKCore", "onesdkCommonCallFunction :" + functionName + ": false");
        }
    }

    /**
     * 设置日志开关。
     *
     * @param isDebug the is debug
     */
    public void setDebug(boolean isDebug) {
        LogUtil.setDebug(isDebug);
    }

    /**
     * 登录游戏上报的接口。
     *
     * @param userInfo         the user info
     * @param completeCallback the complete callback
     */
    public void submitEnterServer(final OneSDKUserInfo userInfo, ICompleteCallback completeCallback) {
        // Same pattern as submitCreateRole: null is ignored, and otherwise the cached role is
        // updated first.
        final ICompleteCallback callback = wrapCompleteCallback(completeCallback);
        if (userInfo != null) {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getRoleInfo().updateRoleInfo(userInfo);
                    LogUtil.d("OneSDKCore", "OneSDKUserInfo:" + JsonUtil.toJson(userInfo));
                    channelBase.submitEnterServerUserinfo(userInfo, callback);
                }
            });
        }
    }

    /**
     * 通道是否支持某公用方法的判断。
     *
     * @param functionName the function name
     * @return the boolean
     */
    public boolean isFunctionSupported(String functionName) {
        return channelBase.commonIsSupportFunction(functionName);
    }

    /**
     * 获取Init的Values。
     *
     * @return the Init configs
     */
    public HashMap<String, Param> getInitConfig() {
        return configReader.getInitConfig();
    }

    /**
     * 游戏内升级接口上报。
     *
     * @param userInfo         the user info
     * @param completeCallback the complete callback
     */
    public void submitLevelUp(final OneSDKUserInfo userInfo, ICompleteCallback completeCallback) {
        final ICompleteCallback callback = wrapCompleteCallback(completeCallback);
        // Same pattern as submitCreateRole.
        if (userInfo != null) {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getRoleInfo().updateRoleInfo(userInfo);
                    LogUtil.d("OneSDKCore", "OneSDKUserInfo:" + JsonUtil.toJson(userInfo));
                    channelBase.submitLevelUpUserinfo(userInfo, callback);
                }
            });
        }
    }

    /**
     * 获取Login的Values。
     *
     * @return the Login configs
     */
    public HashMap<String, Param> getLoginConfig() {
        return configReader.getLoginConfig();
    }

    /**
     * 退出游戏上报信息的接口。
     *
     * @param userInfo         the user info
     * @param completeCallback the complete callback
     */
    public void submitExitServer(final OneSDKUserInfo userInfo, ICompleteCallback completeCallback) {
        final ICompleteCallback callback = wrapCompleteCallback(completeCallback);
        if (userInfo != null) {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An exit-server report clears the cached role instead of updating it, so
                    // purchase falls back to "0" until the next role report.
                    roleInfo = null;
                    LogUtil.d("OneSDKCore", "OneSDKUserInfo:" + JsonUtil.toJson(userInfo));
                    channelBase.submitExitServerUserinfo(userInfo, callback);
                }
            });
        }
    }

    /**
     * 获取Pay的Values。
     *
     * @return the Pay configs
     */
    public HashMap<String, Param> getPayConfig() {
        return configReader.getPayConfig();
    }

    /**
     * cp调用退出登录方法。
     */
    public void logout() {
        // LogoutTask applies the throttle, init and login checks before calling the channel.
        gameActivity.runOnUiThread(new LogoutTask(this));
    }

    /**
     * 账号相关的信息清除。
     */
    public void clearSession() {
        // The checks run on the calling thread and toast on failure; the reset itself is posted.
        if (!checkInit() || !checkLogin()) {
            return;
        }

        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Order matters: the logout is logged, then state is cleared so isLoggedIn is
                // false inside onLogoutSucceed, and the float view is dismissed last.
                InnerAnalyticsAPI.getInstance().logLogoutSDK();
                loggedIn = false;
                account = null;
                roleInfo = null;
                logoutCallback.onLogoutSucceed();
                dismissFloatView();
            }
        });
    }

    /**
     * Destroy float view.
     */
    public void destroyFloatView() {
        channelBase.destroyFloatViewImpl();
    }

    /**
     * 判断SDK是否初始化完毕。
     *
     * @return the boolean
     */
    public boolean isInitialized() {
        // Ignores analyticsInitState, so for a channel that is not delay-init it can return true
        // before onInitSucceed has fired.
        if (sdkInitState != InitState.SUCCESS || channelInitState != InitState.SUCCESS) {
            LogUtil.d("OneSDKCore", "checkInit false");
            return false;
        }
        return true;
    }

    /**
     * 判断用户是否已经登录。
     *
     * @return the boolean
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * 判断是否开启了debug模式。
     *
     * @return the boolean
     */
    public boolean isDebug() {
        return LogUtil.isDebug();
    }

    /**
     * 获取OneSDK的UserId。
     *
     * @return the user id 2
     */
    public String getUserId2() {
        // Goes through getAccount, so before login these read a newly created account instead of
        // failing on null.
        return getAccount().getUserId();
    }

    /**
     * 获取OneSDK的Token。
     *
     * @return the token 2
     */
    public String getToken2() {
        return getAccount().getToken();
    }

    /**
     * 获取当前获取渠道用户的ID。
     *
     * @return the current channel id
     */
    public int getCurrentChannelId() {
        return channelBase.getChannelId();
    }

    /**
     * 获取主渠道Id。
     *
     * @return the main channel id
     */
    public int getMainChannelId() {
        return channelBase.getMainChannelId();
    }

    /**
     * 获取设备Id。
     *
     * @return the device id
     */
    public int getDeviceId() {
        return DeviceInfoUtil.getDeviceId(gameActivity);
    }

    /**
     * 获取当前渠道名。
     *
     * @return the current channel name
     */
    public String getCurrentChannelName() {
        return channelBase.getChannelName();
    }

    /**
     * 获取平台类型Id。
     *
     * @return the platform type
     */
    public int getPlatformType() {
        return 2;
    }

    /**
     * 获取渠道Key值（渠道名_渠道Id）。
     *
     * @return the channel key
     */
    public String getChannelKey() {
        // For example, name "demo" and id 12 give "demo_12"; before init the result is "_0".
        return getChannelName() + "_" + getChannelId();
    }

    /**
     * 获取渠道的唯一Key值。
     *
     * @return the channel unique key
     */
    public String getChannelUniqueKey() {
        // For example, id 12 gives "12_" followed by the device id.
        return getChannelId() + "_" + DeviceInfoUtil.getDeviceId(gameActivity);
    }

    /**
     * 获取用户ip。
     *
     * @return the ip
     */
    public String getIp() {
        return getAccount().getIP();
    }

    /**
     * 获取OneSDK用户账号信息封装类。
     *
     * @return the account
     */
    public OneSDKAccount getAccount() {
        // Lazy creation. init and clearSession set the account back to null, so the next call
        // creates a new one.
        if (account == null) {
            synchronized (OneSDKCoreManager.class) {
                account = new OneSDKAccount();
            }
        }
        return account;
    }

    /**
     * 获取当前用户的角色信息封装类。
     *
     * @return the roleInfo
     */
    public OneSDKRoleInfo getRoleInfo() {
        // Lazy creation like getAccount. Login, exit-server, init and clearSession null the role,
        // so the next report starts from a new one.
        if (roleInfo == null) {
            synchronized (OneSDKCoreManager.class) {
                roleInfo = new OneSDKRoleInfo();
            }
        }
        return roleInfo;
    }

    /**
     * 获取当前渠道信息封装类。
     *
     * @return the channel 2
     */
    public OneSDKChannel getChannel2() {
        OneSDKChannel oneSDKChannel = new OneSDKChannel();
        oneSDKChannel.setBiName(getCurrentChannelName());
        oneSDKChannel.setChannelName(getCurrentChannelName());
        oneSDKChannel.setChannelDesc(getCurrentChannelName());

        // Ids up to 100, including 0 before init, are looked up in ChannelsReader; a found entry
        // replaces the one built from the channel name.
        if (getChannelId() <= 100) {
            ChannelsReader channelsReader = new ChannelsReader();
            OneSDKChannel channel = channelsReader.getChannel(getChannelId());
            if (channel != null) {
                oneSDKChannel = channel;
            }
        }

        return oneSDKChannel;
    }

    /**
     * 当前设备的唯一标识符。
     *
     * @return the device uuid
     */
    public String getDeviceUuid() {
        return DeviceUtils.getDeviceUUID(gameActivity);
    }

    /**
     * In this class only the channel track is ever set to FAIL; the sdk and analytics tracks go
     * only from PROCESSING to SUCCESS.
     */
    private enum InitState {
        PROCESSING, SUCCESS, FAIL
    }
}
