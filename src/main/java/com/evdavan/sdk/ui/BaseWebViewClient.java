package com.evdavan.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.sdk.util.Logger;

/**
 * WebViewClient of the SDK pages. A subclass decides in urlIntercept whether it handles a link
 * itself; links that are not http(s) are handed to the app that opens them (mail, phone, ...).
 */
public class BaseWebViewClient extends WebViewClient {

    protected final Context mContext;

    public BaseWebViewClient(Context context) {
        mContext = context;
    }

    /** Returns true when the link was handled and the page must not load it. */
    public boolean urlIntercept(WebView view, String url) {
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (urlIntercept(view, url)) {
            return true;
        }
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception e) {
                Logger.logWarn("BaseWebViewClient", "no app for " + url);
            }
            return true;
        }
        return false;
    }
}
