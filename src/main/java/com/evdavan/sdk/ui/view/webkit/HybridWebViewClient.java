package com.evdavan.sdk.ui.view.webkit;

import android.content.Context;

import com.evdavan.sdk.ui.BaseWebViewClient;

/**
 * WebViewClient of a HybridWebView: the page's own links load in place, other schemes go to the
 * app that opens them.
 */
public class HybridWebViewClient extends BaseWebViewClient {

    public HybridWebViewClient(Context context) {
        super(context);
    }
}
