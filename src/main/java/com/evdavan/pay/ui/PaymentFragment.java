/*
 * Each query runs on a new thread, and its answer is handled on a main-looper handler. The next
 * query is scheduled only after the previous answer, so queries never overlap. The result is sent
 * to PayManager from onDestroy, so it goes out once, whatever closes the page.
 */
package com.evdavan.pay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.pay.PayManager;
import com.evdavan.pay.bean.PayEvent;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.network.PayRequest;
import com.evdavan.sdk.ui.view.TitleLayout;
import com.evdavan.sdk.util.Logger;

/**
 * The pay web page of a created order (arguments url, payType, evdavanOrderId). While it shows,
 * the order is queried every 3 s; once paid the page closes with result 2, else closing reports
 * -1.
 */
public class PaymentFragment extends BaseFragment {
    private static final long QUERY_INTERVAL = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private long orderId;
    /**
     * Stays -1 until a query sees status 2; this is the value that onDestroy reports.
     */
    private int resultCode = -1;
    /**
     * Set in onDestroy so that a late answer neither finishes the page nor schedules another
     * query.
     */
    private boolean closed;

    @Override
    protected void initData() {
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            orderId = args.getLong("evdavanOrderId");
        }
    }

    @Override
    protected void onTitleLayoutReady(TitleLayout titleLayout) {
        titleLayout.setTitle(getString("lib_pay_title"));
        titleLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected View createContentView(View rootView) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // http and https links load inside the web view.
                if (link.startsWith("http://") || link.startsWith("https://")) {
                    return false;
                }
                // Wallet apps are opened by their own scheme.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    Logger.logError("PaymentFragment", "no app for " + link);
                }
                // Returned for every other scheme, whether or not an app was found, so the web
                // view never tries to load such a link itself.
                return true;
            }
        });
        webView.loadUrl(url);
        // A missing order id reads as 0. The page is then shown but never queried.
        if (orderId > 0) {
            handler.postDelayed(queryTask, QUERY_INTERVAL);
        }
        return webView;
    }

    private final Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final PayResponse<PayEvent> response = new PayRequest(context).queryOrder(orderId);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onQueryResult(response);
                        }
                    });
                }
            }, "PaymentFragment").start();
        }
    };

    private void onQueryResult(PayResponse<PayEvent> response) {
        if (closed) {
            return;
        }
        // Only code 0 with status 2 counts as paid. Any other answer, such as code -1 from a
        // network error, just schedules another query.
        if (response != null && response.getCode() == 0 && response.getData() != null
                && response.getData().getStatus() == 2) {
            // Set before finishing, so onDestroy reports 2.
            resultCode = 2;
            finishWithResult(null);
        } else {
            handler.postDelayed(queryTask, QUERY_INTERVAL);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closed = true;
        // Removes a pending query; one already running is ignored through closed.
        handler.removeCallbacks(queryTask);
        PayManager.getInstance(context).notifyResult(resultCode);
    }
}
