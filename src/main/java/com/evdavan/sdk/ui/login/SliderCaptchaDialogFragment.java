/*
 * Shows a slider captcha inside a dialog by loading the captcha page in a HybridWebView and
 * talking to it through a JavaScript bridge. newInstance puts the login data in the arguments, and
 * onCreate reads it back. onViewCreated binds the views, registers the bridge, installs both
 * clients and loads the captcha URL from that data. Page calls arrive through
 * SliderCaptchaCallNative: script results are run back in the page, and a ticket reset or a
 * verified result is forwarded to the listener. The web clients switch between the progress bar,
 * the page and the error layout.
 */
package com.evdavan.sdk.ui.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.CaptchaInitData;
import com.evdavan.sdk.bean.CaptchaResult;
import com.evdavan.sdk.bean.TortatixLoginData;
import com.evdavan.sdk.jsbridge.SliderCaptchaCallNative;
import com.evdavan.sdk.ui.view.webkit.HybridWebChromeClient;
import com.evdavan.sdk.ui.view.webkit.HybridWebView;
import com.evdavan.sdk.ui.view.webkit.HybridWebViewClient;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 滑块验证码弹框
 */
public class SliderCaptchaDialogFragment extends DialogFragment{

    @ViewMapping(str_ID = "lib_hybridwebview")
    private HybridWebView webView;
    @ViewMapping(str_ID = "lib_webview_progressbar")
    public ProgressBar progressBar;
    @ViewMapping(str_ID = "Lib_net_error_layout")
    protected View errorLayout;

    private TortatixLoginData loginData;
    /**
     * Set from getActivity() in onCreateView, and used by the bridge and both web clients that are
     * created afterwards.
     */
    private Context context;
    /**
     * Optional; each callback checks it for null, so without one a verified result only closes the
     * dialog.
     */
    private SliderCaptchaListener listener;

    /**
     * 初始化滑块验证码弹框
     * @param loginData 登陆数据
     * @return SliderCaptchaDialogFragment
     */
    public static SliderCaptchaDialogFragment newInstance(Context context, TortatixLoginData loginData) {
        SliderCaptchaDialogFragment fragment =
                new SliderCaptchaDialogFragment();
        // The context is used only to look up the dialog style; the login data travels in the
        // arguments so it is still available when the fragment is recreated.
        fragment.setStyle(STYLE_NORMAL, ResourceUtils.getStyleId(context,
                "LibDialog"));
        Bundle args = new Bundle();
        args.putParcelable("login_data", loginData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            loginData = bundle.getParcelable("login_data");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(ResourceUtils.getLayoutId(context,
                "lib_dialog_slider_captcha"), null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewInjector.inject(this, view);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        setupCaptchaBridge();
        webView.setWebViewClient(new CaptchaWebViewClient(context));
        webView.setWebChromeClient(new CaptchaWebChromeClient(context));
        // Requires login data in the arguments; the page is loaded after the bridge and clients
        // are installed, so the first load already sees them.
        webView.loadUrl(loginData.getCaptchaUrl());
    }

    /**
     * 注册滑块验证码的JS接口
     */
    private void setupCaptchaBridge() {
        CaptchaInitData initData = new CaptchaInitData(loginData.getCaptchaId(),
                loginData.getCaptchaType());
        // Exposed to page scripts under the name "sliderCaptcha", carrying the captcha id and type
        // from the login data.
        webView.addJavascriptInterface(new SliderCaptchaCallNative(context, initData, new SliderCaptchaCallNative
                .SliderCaptchaCallback() {
            @Override
            public void onJsCallResult(String script, String data) {
                // Builds a call to the named page function: script "cb" with data {"ok":1} becomes
                // javascript:cb({"ok":1}).
                runScript(String.format("javascript:%s(%s)", script, data));
            }

            @Override
            public void onTicketInvalid() {
                if (null != listener) {
                    listener.onCaptchaReset();
                }
            }

            @Override
            public void onVerifyFinish(CaptchaResult result) {
                if (null != listener) {
                    listener.onCaptchaVerified(result);
                }
                // The listener is notified before the dialog is dismissed.
                dismiss();
            }
        }), "sliderCaptcha");
    }

    @SuppressLint("ObsoleteSdkInt")
    private void runScript(String jsScript) {
        // evaluateJavascript exists only from API 19; older versions run the javascript: URL
        // through loadUrl instead.
        if (Build.VERSION.SDK_INT < 19) {
            webView.loadUrl(jsScript);
        } else {
            webView.evaluateJavascript(jsScript, null);
        }
    }

    /**
     * 设置回调函数
     * @param listener 回调函数
     */
    public void setCaptchaListener(SliderCaptchaListener listener) {
        this.listener = listener;
    }

    public interface SliderCaptchaListener {
        /**
         * 验证码重置回调
         */
        void onCaptchaReset();

        /**
         * 校验成功回调
         * @param result 验证信息
         */
        void onCaptchaVerified(CaptchaResult result);
    }

    private class CaptchaWebViewClient extends HybridWebViewClient {

        /**
         * Set by any reported load error and checked when the page finishes, so a failed load
         * keeps the error layout showing.
         */
        private boolean loadFailed = false;

        protected CaptchaWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            if (!loadFailed) {
                errorLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // From API 23 the request-based overload below receives errors as well, so this older
            // callback acts only below 23 and an error is not handled twice.
            if (Build.VERSION.SDK_INT < 23) {
                showErrorView();
                loadFailed = true;
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            showErrorView();
            loadFailed = true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // A failed favicon request from a subframe is only logged; any other HTTP error shows
            // the error layout.
            if (!request.isForMainFrame() && request.getUrl().getPath().endsWith("/favicon.ico")) {
                Logger.logError("SliderCaptchaDialogFragment", "favicon.ico onReceivedHttpError"
                        + errorResponse.getStatusCode() + errorResponse.getReasonPhrase());
            } else {
                showErrorView();
                loadFailed = true;
            }
            super.onReceivedHttpError(view, request, errorResponse);

        }

        protected void showErrorView() {
            errorLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    private class CaptchaWebChromeClient extends HybridWebChromeClient {
        public CaptchaWebChromeClient(Context context) {
            super(context);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // WebChromeClient reports progress from 0 to 100, which is passed straight to the
            // progress bar.
            progressBar.setProgress(newProgress);
        }
    }

}
