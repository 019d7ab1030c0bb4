/*
 * Serves the slider captcha page's postMessage calls, dispatching on the parsed message type.
 * "getInitData" replies with the captcha init data wrapped in a result with code 0, sent as JSON
 * through the callback on the main thread. "ticketInvalid" and "verifyFinish" call the callback's
 * own methods directly on the thread that delivered the message. Unknown types are logged, and any
 * parse or callback exception is caught and logged.
 */
package com.evdavan.sdk.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.evdavan.sdk.Proguard;
import com.evdavan.sdk.api.JsonParser;
import com.evdavan.sdk.bean.CaptchaInitData;
import com.evdavan.sdk.bean.CaptchaResult;
import com.evdavan.sdk.bean.JsCallInfo;
import com.evdavan.sdk.bean.JsCallResult;
import com.evdavan.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SliderCaptchaCallNative implements Proguard {
    private static final String TAG = "SliderCaptcha";

    /**
     * Bound to the main looper, so the getInitData reply runs on the UI thread whichever thread
     * delivered the message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final WeakReference<Context> mWefContext;
    private final SliderCaptchaCallback mOnJsCallActionCallback;
    private final CaptchaInitData mCaptchaInitData;

    /**
     * The callback is invoked without null checks anywhere in this class, hence the NonNull
     * requirement.
     */
    public SliderCaptchaCallNative(Context context, CaptchaInitData captchaInitData, @NonNull SliderCaptchaCallback jsCallActionCallback) {
        mWefContext = new WeakReference<Context>(context);
        mCaptchaInitData = captchaInitData;
        mOnJsCallActionCallback = jsCallActionCallback;
    }

    @JavascriptInterface
    public void postMessage(String data) {
        Logger.logDebug(TAG, "postMessage: " + data);
        try {
            JsCallInfo jsCallInfo = JsonParser.fromJson(data, JsCallInfo.class);
            switch (jsCallInfo.getType()) {
                case "getInitData":
                    processGetInitData(jsCallInfo);
                    break;
                case "ticketInvalid":
                    processTicketInvalid();
                    break;
                case "verifyFinish":
                    processVerifyFinish(jsCallInfo);
                    break;
                default:
                    Logger.logWarn(TAG, "unsupported jsCall type: "+jsCallInfo.getType());
            }
        } catch (Exception e) {
            Logger.logError(TAG, "jsCall fail: ", e);
        }
    }

    private void processGetInitData(JsCallInfo jsCallActionInfo) {
        final JsCallResult.JsCallResultBuilder<CaptchaInitData> builder = new JsCallResult.JsCallResultBuilder<>();
        builder.setCode(0);
        builder.setData(mCaptchaInitData);
        Logger.logDebug(TAG, "processGetInitData: " + JsonParser.toJson(builder));
        // Only this reply is posted to the handler; the other two message types reach the callback
        // synchronously.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnJsCallActionCallback.onJsCallResult(jsCallActionInfo.getCallbackId(), JsonParser.toJson(builder));
            }
        });
    }

    private void processTicketInvalid() {
        mOnJsCallActionCallback.onTicketInvalid();
    }

    private void processVerifyFinish(JsCallInfo jsCallActionInfo) {
        final Map<String, String> dataMap = jsCallActionInfo.getParams();
        JsonParser.toJson(dataMap);
        // Round-trips the string map through JSON so that JsonParser can populate a CaptchaResult
        // from the map's entries.
        CaptchaResult captchaResult = JsonParser.fromJson(JsonParser.toJson(dataMap), CaptchaResult.class);
        mOnJsCallActionCallback.onVerifyFinish(captchaResult);
    }

    /**
     * Adds the two captcha-specific events to the generic onJsCallResult reply channel it
     * inherits.
     */
    public interface SliderCaptchaCallback extends JsCallActionCallback {

        void onTicketInvalid();

        void onVerifyFinish(CaptchaResult captchaResult);

    }
}
