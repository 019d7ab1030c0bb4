/*
 * request only builds the object, and nothing is sent until execute is called on it. execute fills
 * the params on the executor thread, posts them and parses the JSON answer into AceParamResult. It
 * then hands one callback to the main thread: onError when nothing could be parsed, onSuccess for
 * code 0, and onFail for any other code.
 */
package com.brimemex.fatigue.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brimemex.fatigue.ace.model.AceParamResult;
import com.brimemex.fatigue.callback.ResponseCallback;
import com.brimemex.fatigue.util.FatigueLogger;
import com.brimemex.fatigue.util.JsonUtils;
import com.brimemex.onesdk.onesdkcore.net.OneSDKRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the OneSDK server for the ACE params of an app under a channel (path /ace/params: channelId, appKeyTag,
 * appId); the answer reaches the callback on the main thread.
 */
public class AceParamRequester {

    private final int channelId;
    private final int appKeyTag;
    private final String appId;
    private final ResponseCallback<AceParamResult> callback;

    /**
     * Returns a new requester on each call; the caller must call execute to send it.
     */
    public static AceParamRequester request(Context context, int channelId, int appKeyTag, String appId,
                                            ResponseCallback<AceParamResult> callback) {
        return new AceParamRequester(channelId, appKeyTag, appId, callback);
    }

    private AceParamRequester(int channelId, int appKeyTag, String appId, ResponseCallback<AceParamResult> callback) {
        this.channelId = channelId;
        this.appKeyTag = appKeyTag;
        this.appId = appId;
        this.callback = callback;
    }

    public void execute() {
        // Created on the calling thread but bound to the main looper, so the callback runs on the
        // main thread whichever thread called execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        OneSDKRequest.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("channelId", String.valueOf(channelId));
                params.put("appKeyTag", String.valueOf(appKeyTag));
                params.put("appId", appId);
                AceParamResult result = null;
                String error = null;
                try {
                    // Gson returns null for empty JSON text, which then takes the onError path
                    // with a null message. A missing code field stays at the int default 0, so
                    // such an answer goes to onSuccess.
                    result = JsonUtils.fromJson(OneSDKRequest.post("/ace/params", params).toString(),
                            AceParamResult.class);
                } catch (Exception e) {
                    FatigueLogger.error("AceParamRequester", "request failed: " + e);
                    error = String.valueOf(e);
                }
                // Copied into finals because the inner Runnable can capture only effectively final
                // locals, and result and error are reassigned above.
                final AceParamResult answer = result;
                final String errorMsg = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer == null) {
                            // -1 marks a local failure (exception or unreadable answer), not a
                            // code sent by the server.
                            callback.onError(-1, errorMsg);
                        } else if (answer.getCode() == 0) {
                            callback.onSuccess(answer, answer.getMsg());
                        } else {
                            callback.onFail(answer.getCode(), answer.getMsg());
                        }
                    }
                });
            }
        });
    }
}
