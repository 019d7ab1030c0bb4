/*
 * Lets web page script issue HTTP requests through native code. postMessage parses the JSON
 * message and, for type "ajax", starts an AjaxTask. The task calls ThemeApi.request in
 * doInBackground and wraps the response with the message's callbackId. onPostExecute then passes
 * both to JsCallActionCallback, so the page can match each reply to its request. The Context is
 * held weakly, so the bridge does not keep it alive.
 */
package com.evdavan.sdk.jsbridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.sdk.Proguard;
import com.evdavan.sdk.api.JsonParser;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.JsCallInfo;
import com.evdavan.sdk.bean.JsCallResult;
import com.evdavan.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;

public class EvdavanCallNative implements Proguard {
    private static final String TAG = "EvdavanCallNative";

    private final WeakReference<Context> mWefContext;
    private final JsCallActionCallback mOnJsCallActionCallback;

    public EvdavanCallNative(Context context, JsCallActionCallback jsCallActionCallback) {
        mWefContext = new WeakReference<Context>(context);
        mOnJsCallActionCallback = jsCallActionCallback;
    }

    @JavascriptInterface
    public void postMessage(String data) {
        Logger.logDebug(TAG, "postMessage: "+data);
        try {
            JsCallInfo jsCallInfo = JsonParser.fromJson(data, JsCallInfo.class);
            if(jsCallInfo.getType().equals("ajax")){
                new AjaxTask().execute(new JsCallInfo[]{jsCallInfo});
            }else{
                Logger.logWarn(TAG, "jsCall type: "+jsCallInfo.getType());
            }

        } catch (Exception e) {
            Logger.logError(TAG, "jsCall fail: ", e);
        }
    }

    private class AjaxTask extends InnerAsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            // execute is given a JsCallInfo[], so this cast succeeds; only the first element is
            // used.
            return sendRequest((JsCallInfo[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResponse((JsCallResult) result);
        }

        protected JsCallResult sendRequest(JsCallInfo... params) {
            ThemeApi themeApi = new ThemeApi(mWefContext.get());
            JsCallInfo jsCallInfo = params[0];
            String method = jsCallInfo.getMethod();
            String url = jsCallInfo.getUrl();
            Map<String,String> reqBody = jsCallInfo.getParams();
            // Any method other than exactly "GET" or "POST" (for example "get" or "PUT") stays at
            // 0, the same code as GET.
            short reqType = 0;
            if(method.equals("GET")){
                reqType = 0;
            }else if(method.equals("POST")){
                reqType = 1;
            }
            JsCallResult jsCallResult = JsCallResult.create(jsCallInfo.getCallbackId(), themeApi.request(url, (short)reqType, reqBody));
            return jsCallResult;
        }

        protected void onResponse(JsCallResult result) {
            super.onPostExecute(result);
            // The callback is optional, and when it is null the result is dropped.
            if(mOnJsCallActionCallback != null) mOnJsCallActionCallback.onJsCallResult(result.callbackId, result.data);
        }
    }

}
