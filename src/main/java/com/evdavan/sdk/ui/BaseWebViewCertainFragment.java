/*
 * Base of web page screens that bind a WebView, a progress bar and an error layer from an inflated
 * layout, then append a navigation bar built in code. onInitView inflates and injects the views
 * and adds the hidden ControlLayout as the root's last child. It then wires the error layer's tap
 * to onErrorRetry and, only after that, calls the subclass's onInitViewDataAndAction, so every
 * bound field is usable there. The two inner client classes share the fragment's fields once set
 * on mWebView: MyBaseWebViewClient swaps the WebView for the error layer on a main-frame failure,
 * onErrorRetry swaps them back, and MyBaseWebChromeClient drives the progress bar.
 */
package com.evdavan.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.util.ViewInjector;

/**
 * Base of the web page screens: a WebView with a progress bar, a "network error, tap to retry"
 * layer and, for full-screen pages, a bar with back, forward, refresh and close. The layout is
 * lib_fragment_webview unless a subclass inflates its own with the same ids.
 */
public abstract class BaseWebViewCertainFragment extends BaseFragment {

    /** Classes ViewInjector walks up from a subclass to reach the fields declared here. */
    protected static int sReflectLayer = 2;

    /**
     * The four mapped fields stay null until ViewInjector.inject runs in onInitView; views are
     * found by these id strings, so a layout of its own must use the same ids, including the
     * capitalised error layout id.
     */
    @ViewMapping(str_ID = "lib_webview")
    protected WebView mWebView;
    @ViewMapping(str_ID = "lib_webview_progressbar")
    protected ProgressBar mWebProcess;
    @ViewMapping(str_ID = "Lib_net_error_layout")
    protected View mNetErrorLayout;
    @ViewMapping(str_ID = "lib_serve_terms_layout")
    protected View mServeTermsLayout;

    /**
     * Built in code rather than taken from the layout, and hidden at first; a subclass shows it
     * and may hide the refresh or back and forward buttons.
     */
    protected ControlLayout mControlLayout;

    /** Sets the page up and loads it; runs once the views are bound. */
    protected abstract void onInitViewDataAndAction();

    /** Tap on the network error layer. */
    protected void onErrorRetry() {
        // The WebView is made visible before reload, so if the reload fails again onErrorException
        // hides it once more and the error layer returns.
        mNetErrorLayout.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.reload();
    }

    @Override
    protected View onInitView(View rootView) {
        // The cast requires the layout's root to be a LinearLayout, because the control bar is
        // appended to it as a child.
        LinearLayout view = (LinearLayout) mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_webview"), null);
        // Must run before anything below touches mNetErrorLayout, which is null until injection
        // fills it.
        ViewInjector.inject(this, view);
        mControlLayout = new ControlLayout(mContext);
        mControlLayout.setVisibility(View.GONE);
        // Full width and its own height; added after the inflated children, so it is the root's
        // final child.
        view.addView(mControlLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mNetErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorRetry();
            }
        });
        // Called last, after injection and after the bar exists, so subclass setup can load a URL
        // and configure mControlLayout.
        onInitViewDataAndAction();
        return view;
    }

    @Override
    public void onDestroy() {
        // The field is set only once onInitView has run, so a fragment destroyed before its view
        // was built skips the WebView teardown.
        if (mWebView != null) {
            // Any load in progress is stopped before the WebView is destroyed; after destroy() it
            // must not be used again.
            mWebView.stopLoading();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /** Shows the network error layer when the main page fails to load. */
    protected class MyBaseWebViewClient extends BaseWebViewClient {

        public MyBaseWebViewClient() {
            // The fragment's context is passed so BaseWebViewClient can start other apps for links
            // that are not http(s).
            super(BaseWebViewCertainFragment.this.mContext);
        }

        protected void onErrorException() {
            mNetErrorLayout.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            onErrorException();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of sub-resources such as images or scripts leave the page showing; only a
            // failed main document brings up the error layer.
            if (request.isForMainFrame()) {
                onErrorException();
            }
        }
    }

    /** Moves the progress bar with the page load. */
    protected class MyBaseWebChromeClient extends WebChromeClient {

        /** File chooser of old WebViews; a subclass that offers uploads overrides it. */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // Answers null so the page's upload request completes with no file instead of staying
            // open.
            uploadMsg.onReceiveValue(null);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (mWebProcess != null) {
                // At 100 the bar turns INVISIBLE rather than GONE, so it keeps its space; e.g. 40
                // shows a partly filled visible bar, 100 hides it.
                mWebProcess.setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
                mWebProcess.setProgress(newProgress);
            }
        }
    }

    /** Bar under a full-screen page: back, forward, refresh and close. */
    public class ControlLayout extends LinearLayout {

        private final TextView mPrevious;
        private final TextView mNext;
        private final TextView mRefresh;

        public ControlLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setBackgroundColor(Color.parseColor("#F2F2F2"));
            mPrevious = addButton(context, "\u2190", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guarded so a tap with no history does nothing.
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
            });
            mNext = addButton(context, "\u2192", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    }
                }
            });
            mRefresh = addButton(context, "\u21BB", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebView.reload();
                }
            });
            addButton(context, "\u00D7", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close ends the whole hosting activity, not only this page.
                    finishActivity();
                }
            });
        }

        private TextView addButton(Context context, String text, OnClickListener listener) {
            TextView button = new TextView(context);
            button.setText(text);
            // Sized in scaled pixels so the glyph follows the user's font size setting, while the
            // padding below is in raw pixels.
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            button.setTextColor(Color.parseColor("#333333"));
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, 16, 0, 16);
            button.setOnClickListener(listener);
            // Width 0 with weight 1 gives each visible button an equal share of the bar; a button
            // set to GONE gives its share to the others.
            addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            return button;
        }

        /**
         * Back, forward and refresh are kept in fields for these two methods; the close button is
         * not stored and always shows.
         */
        public void setRefreshButtonGone() {
            mRefresh.setVisibility(GONE);
        }

        public void setNextPreviousButtonGone() {
            mPrevious.setVisibility(GONE);
            mNext.setVisibility(GONE);
        }
    }
}
