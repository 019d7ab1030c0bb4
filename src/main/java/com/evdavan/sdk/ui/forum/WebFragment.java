/*
 * Shows the web page from the "URL" argument in a WebView built in code, with JavaScript on, and
 * sets the title bar to each page's title as it arrives.
 */
package com.evdavan.sdk.ui.forum;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.sdk.ui.BaseFragment;

/**
 * A forum web page (argument "URL"), titled by the page.
 */
public class WebFragment extends BaseFragment {
    private String url;

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            url = getArguments().getString("URL");
        }
    }

    @Override
    protected View onInitView(View rootView) {
        WebView webView = new WebView(mContext);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Called for each page the view loads, so the title follows navigation.
                mTitleLayout.setTitle(title);
            }
        });
        webView.loadUrl(url);
        return webView;
    }
}
