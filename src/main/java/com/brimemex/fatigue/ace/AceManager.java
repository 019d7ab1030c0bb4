/*
 * Wires a game session into the ACE anti-cheat SDK (TP2Sdk) and forwards its detection results for
 * reporting. init first checks that the SDK class can be loaded, keeps the application context and
 * asks the server for SDK parameters. Only a valid response that yields a non-empty game key
 * registers the receiver, calls initEx and sets the initialized flag. setGameInfo, onAppResume and
 * onAppPause do nothing until that flag is set. The user, server, role and session values stored
 * by setGameInfo are read by TssReceiver, which decrypts each SDK message, sends detection results
 * to AceReporter with those values and only logs heartbeats.
 */
package com.brimemex.fatigue.ace;

import android.content.Context;
import android.text.TextUtils;

import com.brimemex.fatigue.ace.model.AceParamResult;
import com.brimemex.fatigue.callback.ResponseCallback;
import com.brimemex.fatigue.common.AppContextHelper;
import com.brimemex.fatigue.request.AceParamRequester;
import com.brimemex.fatigue.util.CryptoUtils;
import com.brimemex.fatigue.util.FatigueLogger;
import com.brimemex.fatigue.util.FileLogger;
import com.brimemex.fatigue.util.JsonUtils;
import com.brimemex.fatigue.util.NetworkUtils;
import com.tencent.tersafe2.TP2Sdk;
import com.tencent.tp.TssInfoPublisher;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

// 管理ACE上报
public class AceManager {

    /**
     * Created and registered with the SDK at most once, the first time a game key is obtained.
     */
    private TssReceiver tssReceiver;
    /**
     * Application context rather than the caller's, kept for the receiver to report and write log
     * files with; stays null if init never gets a non-null context.
     */
    private Context appContext;

    /**
     * Identity from the latest setGameInfo call; compared on each call to decide whether to log in
     * again, and attached to every detection report.
     */
    private String roleId;
    private int serverId;
    private String userId;
    private String sessionId;
    /**
     * Set only after initEx runs; gates every other SDK call and makes isAceExcluded skip its
     * class lookup.
     */
    private boolean initialized = false;

    /**
     * Lazily created on first call through the holder class, so one instance is shared across the
     * process.
     */
    public static AceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AceManager(){
    }

    public void init(Context context, int channelId, String appId, int appKeyTag) {
        FatigueLogger.debug("FatiguePlatform", "AceManager init ace sdk");
        // Returns without touching the context when the SDK classes cannot be loaded, so an app
        // built without the SDK still runs.
        if (isAceExcluded()) {
            FatigueLogger.debug("FatiguePlatform", "AceManager initSdk AceManager not found return");
            return;
        }
        if (context != null) {
            appContext = context.getApplicationContext();
            AppContextHelper.setContext(context);
            // The SDK is not started here; initialization finishes later in the request callback,
            // so initialized stays false until a usable response arrives.
            requestAceParams(context, channelId, appId, appKeyTag);
        } else {
            FatigueLogger.debug("FatiguePlatform", "AceManager initSdk context null!");
        }
    }

    // 接口请求ACE初始化参数
    private void requestAceParams(Context context, int channelId, final String appId, final int appKeyTag) {
        // -1: no network available
        if (NetworkUtils.getInstance(context).getNetworkType() == -1) {
            FatigueLogger.debug("FatiguePlatform", "doRedeemVerify Network error");
            return;
        }
        final Context context1 = context;
        AceParamRequester requester = AceParamRequester.request(context1, channelId, appKeyTag, appId, new ResponseCallback<AceParamResult>() {
            @Override
            public void onSuccess(AceParamResult data, String msg) {
                FatigueLogger.debug("FatiguePlatform", "doAceParamRequest onSuccess result: " + JsonUtils.toJson(data)
                        + ", message: " + msg);

                // A null response or payload is dropped silently and no retry is made; an invalid
                // payload below ends the attempt the same way.
                if (null == data || null == data.getData()) {
                    return;
                }
                AceParamResult.AceParamData aceParamData = data.getData();
                if (!aceParamData.isValid()) {
                    return;
                }
                int gameId = aceParamData.getGameId();
                FatigueLogger.debug("FatiguePlatform", "doAceParamRequest onSuccess getAceAppKey: " + aceParamData.getAceAppKey());
                if (!TextUtils.isEmpty(appId)) {
                    try {
                        // The server key is decoded, then decrypted with the last 16 characters of
                        // appId; an appId shorter than 16 characters makes substring throw, which
                        // the catch below swallows, leaving the SDK uninitialized.
                        byte[] keyBytes = CryptoUtils.decode(aceParamData.getAceAppKey());
                        String subAppId = appId.substring(appId.length() - 16);
                        String gameKey = CryptoUtils.decrypt(keyBytes, subAppId);
                        FatigueLogger.debug("FatiguePlatform", "doAceParamRequest onSuccess gameId: " + gameId + ", gameKey: ***");
                        if (!TextUtils.isEmpty(gameKey)) {
                            // This guard keeps repeated successful responses from registering a
                            // second receiver, though initEx still runs on each one.
                            if (tssReceiver == null) {
                                tssReceiver = new TssReceiver();
                                TP2Sdk.registTssInfoReceiver(tssReceiver);
                            }
                            TP2Sdk.initEx(gameId, gameKey);
                            // Reached only with a non-empty key, so a failed decrypt leaves every
                            // later call a no-op.
                            initialized = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    FatigueLogger.error("FatiguePlatform","doAceParamRequest onSuccess appKey null!");
                }
            }

            @Override
            public void onFail(int code, String msg) {
                FatigueLogger.debug("FatiguePlatform", "doAceParamRequest onFail code: " + code + ", message: " + msg);
            }

            @Override
            public void onError(int code, String msg) {
                FatigueLogger.debug("FatiguePlatform", "doAceParamRequest onError code: " + code + ", message: " + msg);
            }
        });
        requester.execute();
    }

    public void setGameInfo(String userId, int serverId, String roleId, String sessionId) {
        FatigueLogger.debug("FatiguePlatform", "AceManager setGameInfo"
                + " userId=" + userId + ", serverId=" + serverId + ", roleId=" + roleId
                + ", token=" + (sessionId == null ? "null" : "***"));
        if (!initialized) {
            FatigueLogger.debug("FatiguePlatform", "AceManager setGameInfo not init");
            return;
        }

        // Only a change in userId, serverId or roleId forces onUserLogin; a new sessionId alone is
        // stored for reports without a new login. Since the fields start as null and 0, the first
        // call always logs in. Example: a second call with the same user, server 3 and role but a
        // different token updates sessionId and skips the login.
        boolean needLogin = false;
        if (this.sessionId == null || !this.sessionId.equals(sessionId)) {
            this.sessionId = sessionId;
        }
        if (this.userId == null || !this.userId.equals(userId)) {
            this.userId = userId;
            needLogin = true;
        }
        if (this.serverId != serverId) {
            this.serverId = serverId;
            needLogin = true;
        }
        if (this.roleId == null || !this.roleId.equals(roleId)) {
            this.roleId = roleId;
            needLogin = true;
        }

        if (needLogin) {
            FatigueLogger.debug("FatiguePlatform", "AceManager onUserLogin");
            // The string "null" replaces a null userId only for the SDK call; the stored field
            // stays null.
            if (userId == null) {
                FatigueLogger.error("FatiguePlatform", "Error AceManager onUserLogin userId=" + userId);
                userId = "null";
            }
            TP2Sdk.onUserLogin(99, serverId, userId, roleId);
        }
    }

    public void onAppResume() {
        FatigueLogger.debug("FatiguePlatform", "AceManager onAppResume");
        if (!initialized) {
            FatigueLogger.debug("FatiguePlatform", "AceManager onAppResume not init");
            return;
        }
        TP2Sdk.onAppResume();
    }

    public void onAppPause() {
        FatigueLogger.debug("FatiguePlatform", "AceManager onAppPause");
        if (!initialized) {
            FatigueLogger.debug("FatiguePlatform", "AceManager onAppPause not init");
            return;
        }
        TP2Sdk.onAppPause();
    }

    /**
     * Handles SDK messages: type 1 is decrypted and reported, type 2 is decrypted and only logged,
     * and any other type is ignored. Exceptions are caught so a bad message never propagates back
     * into the SDK.
     */
    private class TssReceiver implements TssInfoPublisher.TssInfoReceiver {

        @Override
        public void onReceive(int type, String data) {
            try {
                // 1: detection result
                if (type == 1) {
                    // 数据收集
                    data = TP2Sdk.decTssInfo(data);
                    // A decrypted value of "-1" ends handling with no report and no log.
                    if (data.equals("-1")) {
                        return;
                    }
                    // Empty identity fields and a serverId of 0 are left out of the report, while
                    // the decrypted ace payload is always included.
                    HashMap<String, String> params = new HashMap<String, String>();
                    if (!TextUtils.isEmpty(userId)) {
                        params.put("userid", userId);
                    }
                    if (!TextUtils.isEmpty(roleId)) {
                        params.put("roleid", roleId);
                    }
                    if (serverId != 0) {
                        params.put("serverid", String.valueOf(serverId));
                    }
                    params.put("ace", data);
                    if (!TextUtils.isEmpty(sessionId)) {
                        params.put("sessionid", sessionId);
                    }
                    AceReporter.INSTANCE.report(appContext, params);

                    FatigueLogger.debug("FatiguePlatform",
                            String.format(Locale.getDefault(),
                                    "AceManager [TSS_INFO_TYPE_DETECT_RESULT TSS INFO]:%d|%s", type, data));
                    // The file copy is written only when logging is enabled and a context exists,
                    // to function_ace_log.txt under the app's external "log" files directory.
                    if (FatigueLogger.isEnabled() && appContext != null) {
						FileLogger.write(new File(appContext.getExternalFilesDir("log"),
								"function_ace_log.txt").getAbsolutePath(),
                                String.format(Locale.getDefault(), "TSS_INFO_TYPE_DETECT_RESULT %d|%s", type, data));
                    }
                // 2: heartbeat
                } else if (type == 2) {
                    data = TP2Sdk.decTssInfo(data);
                    if (data.equals("-1")) {
                        return;
                    }

                    FatigueLogger.debug("FatiguePlatform",
                            String.format(Locale.getDefault(), "AceManager [TSS_INFO_TYPE_HEARTBEAT TSS INFO]:%d|%s", type, data));
                    if (FatigueLogger.isEnabled() && appContext != null) {
						FileLogger.write(new File(appContext.getExternalFilesDir("log"),
								"function_ace_log.txt").getAbsolutePath(),
                                String.format(Locale.getDefault(), "TSS_INFO_TYPE_HEARTBEAT %d|%s", type, data));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers true when loading TP2Sdk by name fails with either an exception or an Error such as
     * a linkage failure; once initialized it answers false without the lookup.
     */
    private boolean isAceExcluded() {
        if (initialized) {
            return false;
        }
        try {
            Class.forName("com.tencent.tersafe2.TP2Sdk");
        } catch (Exception e) {
            FatigueLogger.debug("FatiguePlatform", "AceManager isAceExclude exception return");
            return true;
        } catch (Error error) {
            FatigueLogger.debug("FatiguePlatform", "AceManager isAceExclude error return");
            error.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * The JVM creates INSTANCE when this class is first accessed, which gives lazy, thread-safe
     * creation without locking.
     */
    private static class InstanceHolder {

        public static final AceManager INSTANCE = new AceManager();
    }
}
