/*
 * Bridges a web page's postMessage calls to native account handling. The JSON payload is parsed
 * into a JsCallInfo, and a "closeAccountComplete" type removes the account through the main
 * handler and finishes every activity in the stack. Other types are only logged.
 */
package com.evdavan.sdk.jsbridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.Proguard;
import com.evdavan.sdk.api.JsonParser;
import com.evdavan.sdk.bean.JsCallInfo;
import com.evdavan.sdk.ui.ActivityStackManager;
import com.evdavan.sdk.util.Logger;

public class AccountProtocolCallNative implements Proguard {
    private static final String TAG = "AccountProtocol";

    private final Context mContext;

    public AccountProtocolCallNative(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public void postMessage(String data) {
        Logger.logDebug(TAG, "postMessage: " + data);
        try {
            JsCallInfo jsCallInfo = JsonParser.fromJson(data, JsCallInfo.class);
            if (jsCallInfo.getType().equals("closeAccountComplete")) {
                CorePlatform.getMainHandler().removeAccount(mContext);
                ActivityStackManager.getInstance().finishAll();
            }else{
                Logger.logWarn(TAG, "jsCall type: "+jsCallInfo.getType());
            }

        } catch (Exception e) {
            // Malformed JSON or a missing type ends here as a logged error instead of propagating
            // out of the bridge call.
            Logger.logError(TAG, "jsCall fail: ", e);
        }
    }
}
