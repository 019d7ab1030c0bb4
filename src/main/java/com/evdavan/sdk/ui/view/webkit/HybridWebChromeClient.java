package com.evdavan.sdk.ui.view.webkit;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evdavan.sdk.util.ToastUtil;

/**
 * WebChromeClient of a HybridWebView: a page alert is shown as a toast and confirmed at once.
 */
public class HybridWebChromeClient extends WebChromeClient {

    protected final Context mContext;

    public HybridWebChromeClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        ToastUtil.show(mContext, message);
        result.confirm();
        return true;
    }
}
