/*
 * Singleton entry points that forward calls to the OneSDK core, the analytics API and
 * channel-specific common functions. Calls that start a flow (debug flag, init, login, pay,
 * logout, identification, common functions, release) are posted to the handler from InternalCache
 * and run later; their results go to the caller's callback or listener. Getters run at once on the
 * calling thread and return the SDK's current value. Messages for Unity go through sendMsgToUnity,
 * which targets the GameObject name stored by setGameObject.
 */
package com.brimemex.onesdk.bridge.onecore;

import com.brimemex.onesdk.analytics.OneSDKAnalyticsAPI;
import com.brimemex.onesdk.bridge.bean.CommonParam;
import com.brimemex.onesdk.bridge.bean.PayParam;
import com.brimemex.onesdk.bridge.manager.InternalCache;
import com.brimemex.onesdk.bridge.manager.SyncInitManager;
import com.brimemex.onesdk.bridge.utils.JsonUtil;
import com.brimemex.onesdk.bridge.utils.OneBridgeLog;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Java层的API代理类
 */
public class OneSDKAPIBridge {
    private static final class Holder {
        /**
         * Created on the first getInstance() call; class initialization makes this thread-safe
         * without locks.
         */
        private static final OneSDKAPIBridge INSTANCE = new OneSDKAPIBridge();
    }

    private OneSDKAPIBridge() {
    }

    public static OneSDKAPIBridge getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 设置回调的GameObject
     *
     * @param objectName GameObject的名称
     */
    public void setGameObject(final String objectName) {
        OneBridgeLog.d("setGameObject start: objectName = " + objectName);
        // The name is kept in InternalCache and read by sendMsgToUnity for every message, so it
        // should be set before any message is sent; a later call redirects all following messages.
        InternalCache.getInstance().setObjectName(objectName);
    }

    /**
     * 设置调试模式
     *
     * @param debug
     */
    public void onesdkSetDebug(final boolean debug) {
        // Posting keeps this call in order with the other posted tasks instead of running it on
        // the caller's thread.
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkSetDebug(debug);
            }
        });
    }

    /**
     * 初始化OneSDK
     *
     * @param initCallback
     */
    public void onesdkInit(final IOneSDKAPICallback.IInitCallback initCallback) {
        OneBridgeLog.d("onesdkInit start:");
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Init itself is started by OneUnityPlayerActivity.onCreate. This only hands the
                // callback to SyncInitManager, which also receives the activity's init result
                // through handleInitResponse.
                SyncInitManager.getInstance().handleInitRequest(initCallback);
            }
        });
    }

    /**
     * Login的流程
     *
     * @param callback
     */
    public void onesdkLogin(final IOneSDKAPICallback.ILoginCallback callback) {
        OneBridgeLog.d("onesdkLogin start:");
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The callback is registered in the same task, before login starts, so it is in
                // place when login reports back.
                OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().onesdkSetLoginCallback(callback);

                OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkLogin();
            }
        });
    }

    /**
     * Pay的流程
     *
     * @param payJson
     * @param callback
     */
    public void onesdkPay(final String payJson, final IOneSDKAPICallback.IPayCallback callback) {
        OneBridgeLog.d("onesdkPay start: psyJson = " + payJson);
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The JSON string is mapped to PayParam and converted to the SDK's model inside
                // the posted task, not on the caller's thread.
                PayParam payParam = JsonUtil.fromJson(payJson, PayParam.class);

                OneSDKManagerAPI.INSTANCE.getOneSDKAPI().purchase(PayParam.convert2OneModel(payParam), callback);
            }
        });
    }

    /**
     * 退出流程
     *
     * @param callback
     */
    public void onesdkLogout(final IOneSDKAPICallback.ILogoutCallback callback) {
        OneBridgeLog.d("onesdkLogout start:");
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // As with login, the logout callback is registered before logout is triggered.
                OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().onesdkSetLogoutCallback(callback);

                OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkLogout();
            }
        });
    }

    /**
     * 是否已登录
     *
     * @return
     */
    public boolean onesdkIsHasLogin() {
        // Getters from here on call the SDK directly without posting. They return the state the
        // SDK holds at that moment, even while posted tasks are still pending.
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkIsHasLogin();
    }

    /**
     * 是否为调试模式
     *
     * @return
     */
    public boolean onesdkIsDebug() {
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkIsDebug();
    }

    /**
     * 获取用户ID
     *
     * @return
     */
    public String onesdkGetUserId() {
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkGetUserId();
    }

    /**
     * 获取TOKEN
     *
     * @return
     */
    public String onesdkGetToken() {
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkGetToken();
    }

    /**
     * 获取用户IP
     *
     * @return
     */
    public String onesdkGetUserIp() {
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().getUserIP();
    }

    /**
     * 获取渠道ID
     *
     * @return
     */
    public int onesdkGetChannelId() {
        OneBridgeLog.d("onesdkGetChannelId start:");
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkGetChannelId();
    }

    /**
     * 获取PlatformOS
     *
     * @return
     */
    public int onesdkGetPlatformOS() {
        OneBridgeLog.d("onesdkGetPlatformOS start:");
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().getPlatformOS();
    }

    /**
     * 获取渠道平台
     *
     * @return
     */
    public String onesdkGetChannelPlatform() {
        OneBridgeLog.d("onesdkGetChannelPlatform start:");
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().getChannelPlatform();
    }

    /**
     * 获取渠道MediaID
     *
     * @return
     */
    public String onesdkGetChannelMediaId() {
        OneBridgeLog.d("onesdkGetChannelMediaId start:");
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().getChannelMediaId();
    }

    public String onesdkGetAppUUID() {
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onesdkGetAppUUID();
    }

    public String onesdkGetDeviceModel() {
        // Device details come from the analytics API, not from the core SDK.
        return OneSDKAnalyticsAPI.getInstance().getDeviceModel();
    }

    public String onesdkGetDeviceSystem() {
        return OneSDKAnalyticsAPI.getInstance().getDeviceSys();
    }

    public String onesdkDeviceRam() {
        return OneSDKAnalyticsAPI.getInstance().getDeviceRAM();
    }

    /**
     * 防沉迷功能
     */
    public void commonIdentification(final IOneSDKListener iOneSDKListener) {
        OneBridgeLog.d("commonIdentification start:");
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Calls the SDK common function funGetCertificationInfo with no parameters; the
                // result goes to the given listener.
                OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().
                        onesdkCommonCallFunction("funGetCertificationInfo", null, iOneSDKListener);
            }
        });
    }

    /**
     * 防沉迷功能
     */
    public void commonCertificationIntent(final boolean forceRealName, final IOneSDKListener iOneSDKListener) {
        OneBridgeLog.d("commonCertificationIntent start: " + forceRealName);
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The flag is wrapped in a one-entry map under the key forceRealName; for example,
                // true gives {forceRealName=true}, which is passed as OneSDKParam to
                // funGetCertificationIntent.
                Map<String, Object> map = new HashMap();
                map.put("forceRealName", forceRealName);
                OneSDKParam oneParam = new OneSDKParam(map);

                OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().
                        onesdkCommonCallFunction("funGetCertificationIntent", oneParam, iOneSDKListener);
            }
        });
    }

    /**
     * 检测是否支持该功能
     *
     * @param function
     * @return
     */
    public boolean onesdkCommonIsSupportFunction(final String function) {
        OneBridgeLog.d("onesdkCommonIsSupportFunction start: function = " + function);
        // Runs synchronously, unlike onesdkCommonCallFunction, so the answer is available to the
        // caller at once.
        return OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().onesdkCommonIsSupportFunction(function);
    }

    /**
     * 开启该功能
     *
     * @param function
     */
    public void onesdkCommonCallFunction(
            final String function, final String commonJson, final IOneSDKListener iOneSDKListener) {
        OneBridgeLog.d(String.format("onesdkCommonIsSupportFunction start: function = %s commonJson = %s", function, commonJson));
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {

                // commonJson is parsed into CommonParam and converted inside the posted task; the
                // function name and listener are passed through unchanged.
                CommonParam commonParam = JsonUtil.fromJson(commonJson, CommonParam.class);

                OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().
                        onesdkCommonCallFunction(function, CommonParam.convert2OneModel(commonParam), iOneSDKListener);
            }
        });
    }

    /**
     * 退出流程完成之后调用
     */
    public void onRelease(final IOneSDKAPICallback.ICompleteCallback callback) {
        InternalCache.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Release runs from the handler, and its completion is signaled through the given
                // callback.
                OneSDKManagerAPI.INSTANCE.getOneSDKAPI().onRelease(callback);
            }
        });
    }

    public void killProcess() {
        // Ends the VM with status 0, then asks the OS to kill this process by its own pid.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void sendMsgToUnity(final String method, final String msg) {
        OneBridgeLog.d(String.format("sendMsgToUnity: method = %s msg = %s", method, msg));
        // Method is the name of the Unity method to call and msg its string argument, for example
        // OnReleaseFinish with an empty msg.
        UnityPlayer.UnitySendMessage(InternalCache.getInstance().getObjectName(), method, msg);
    }

    public void log(final String msg) {
        // Lets callers write to the bridge's debug log.
        OneBridgeLog.d(msg);
    }

}
