/*
 * Shows the service terms in a WebView with agree and disagree buttons. onInitData reads the link
 * URLs and the source type from arguments and loads the HTML template from assets. The view setup
 * formats that template with the first URL and loads it. The first disagree tap loads a second
 * page built from the disagree URL, and a second tap rejects the terms. Agree accepts at any time.
 * Both outcomes notify the main handler, may persist the choice, and finish the activity. Links in
 * the page to contract.html or privacy.html open in a separate web-view screen, and all other
 * navigation is swallowed.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.LoginInfo;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.BaseWebViewCertainFragment;
import com.evdavan.sdk.ui.BaseWebViewClient;
import com.evdavan.sdk.ui.game.GameSupportWebviewFragment;
import com.evdavan.sdk.util.CharsetDecoder;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ViewInjector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class ServiceTermsFragment extends BaseWebViewCertainFragment {
    /**
     * Becomes true once the first disagree tap has shown the second page. After that, disagree
     * closes the screen, and both buttons log page "2" instead of "1".
     */
    private boolean agreedOnce = false;
    private String serviceTermsHtml;
    private String disagreeTermsHtml;

    private String serviceTermsUrl = null;
    private String disagreeTermsUrl = null;
    /**
     * Defaults to 0 when the argument is absent, because getInt returns 0 for a missing key. Value
     * 0 fetches terms on agree, value 1 persists the choice, and other values do neither.
     */
    private int sourceType = 0;

    @ViewMapping(str_ID = "lib_serveTerms_disagreeButton", type = "id")
    protected Button disagreeButton;
    @ViewMapping(str_ID = "lib_serveTerms_agreeButton", type = "id")
    protected Button agreeButton;

    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(5);
        if (getArguments() != null) {
            serviceTermsUrl = getArguments().getString("sevice_terms_url", null);
            disagreeTermsUrl = getArguments().getString("sevice_terms_disagree_url", null);
            sourceType = getArguments().getInt("user_terms_source");
        }
        // Both pages use the same asset. They differ only in the URL formatted into it by
        // buildTermsHtml.
        serviceTermsHtml = readAssetText("kindlytips/lib_serviceTerms.html");
        disagreeTermsHtml = readAssetText("kindlytips/lib_serviceTerms.html");
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);

        hideTitleLeftArrow();
        showSolidLine();
        mTitleLayout.setTitle(getResString("lib_serve_terms_tips"));
    }

    @Override
    protected void onInitViewDataAndAction() {
        mServeTermsLayout.setVisibility(View.VISIBLE);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The progress bar is hidden at 100 and otherwise shows the current percentage.
                if (newProgress == 100) {
                    mWebProcess.setVisibility(View.INVISIBLE);

                } else {
                    mWebProcess.setVisibility(View.VISIBLE);
                    mWebProcess.setProgress(newProgress);
                }
            }
        });

        HashMap<String, String> map = CommonHelper.getUidMap(mContext);
        map.put("result", "success");
        Analytics.getInstance().trackTypedEvent(mContext, 1, "openPPTipsView", map);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new TermsWebViewClient());
        // A transparent background lets the fragment's own backdrop show through.
        mWebView.setBackgroundColor(0);
        loadHtml(buildTermsHtml(serviceTermsHtml, serviceTermsUrl));

        disagreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String viewName;
                // The first disagree tap loads the disagree page instead of closing. The second
                // tap calls onDisagree.
                if (!agreedOnce) {
                    HashMap<String, String> map = CommonHelper.getUidMap(mContext);
                    map.put("result", "success");
                    Analytics.getInstance().trackTypedEvent(mContext, 1, "openSecondPPTipsView", map);
                    loadHtml(buildTermsHtml(disagreeTermsHtml, disagreeTermsUrl));
                    agreedOnce = true;
                    viewName = "1";
                } else {
                    viewName = "2";
                    onDisagree();
                }
                HashMap<String, String> map = CommonHelper.getUidMap(mContext);
                map.put("page", viewName);
                Analytics.getInstance().trackTypedEvent(mContext, 1, "clickPPTipsDisagreeButton", map);
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String viewName;
                if (!agreedOnce) {
                    viewName = "1";
                } else {
                    viewName = "2";
                }
                HashMap<String, String> map = CommonHelper.getUidMap(mContext);
                map.put("page", viewName);
                Analytics.getInstance().trackTypedEvent(mContext, 1, "clickPPTipsAgreeButton", map);
                onAgree();
            }
        });
    }

    @Override
    protected View onInitView(View contentView) {
        setBackgroundTransparent();
        View fragmentView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_webview_serve_terms"), null);
        ViewInjector.inject(this, fragmentView, sReflectLayer);
        initViewAndActions();
        return fragmentView;
    }

    private void initViewAndActions() {
        onInitViewDataAndAction();

    }

    /**
     * Null data is ignored. The page is loaded as UTF-8 HTML content, not from a URL.
     */
    private void loadHtml(String data) {
        if (data != null)
            mWebView.loadData(data, "text/html", "UTF-8");
    }

    private void openSubpage(String url) {
        // Opens the linked page in a separate container activity hosting
        // GameSupportWebviewFragment, with refresh and prev/next buttons off and the page title
        // shown.
        Intent intent = ActivityContainer.createFragmentIntent(mContext, GameSupportWebviewFragment.class);

        intent.putExtra("extra_webview_title", getResString("lib_serve_items"));
        intent.putExtra("extra_webview_type", 2);
        intent.putExtra("extra_url_to_load", url);
        intent.putExtra("extra_wether_show_refresh_button", false);
        intent.putExtra("extra_wether_show_next_previous_button", false);
        intent.putExtra("extra_wether_show_web_title", true);

        HashMap<String, String> map = CommonHelper.getUidMap(mContext);
        map.put("url", url);
        Analytics.getInstance().trackTypedEvent(mContext, 1, "openPPTipsSubpageView", map);
        getActivity().startActivity(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Notifies the main handler to stop. Only source type 1 stores the refusal before the activity
     * closes.
     */
    private void onDisagree() {
        CorePlatform.getMainHandler().notifyStop();
        if (sourceType == 1) {
            PreferenceManager.getInstance().saveTermsStatus(mContext, false);
        }
        finishActivity();
    }

    /**
     * Notifies the main handler to start. Source type 0 requests the terms in the background and
     * clears the stored login info, while source type 1 saves acceptance. The activity is finished
     * in every case.
     */
    private void onAgree() {
        CorePlatform.getMainHandler().notifyStart();
        if (sourceType == 0) {
            new FetchTermsTask(mContext).execute(new Integer[0]);
            CorePlatform.getMainHandler().setLoginInfo((LoginInfo) null);
        } else if (sourceType == 1) {
            PreferenceManager.getInstance().saveTermsStatus(mContext, true);
        }
        finishActivity();
    }

    private String readAssetText(String name) {
        String result = null;
        InputStream is = null;
        try {
            is = mContext.getAssets().open(name);
            // The buffer is sized from available() and filled with one read, then decoded as
            // UTF-8. An IOException returns null, and the stream is closed in finally either way.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            result = CharsetDecoder.decode(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Html.fromHtml turns the URL argument into plain text, stripping markup and resolving
     * entities. That text fills the template's format placeholder, and the result goes through
     * encodeUrls.
     */
    public String buildTermsHtml(final String template, final String json) {
        Spanned msg = Html.fromHtml(json);
        String arg = msg.toString();
        String html = String.format(template, arg);
        return encodeUrls(html);
    }

    private String encodeUrls(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            content = content.replaceAll("=http://",
                    URLEncoder.encode("=http://", "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }


    /**
     * Runs ThemeApi.requestTerms off the main thread. onPostExecute passes the result through
     * onResult back to the base onPostExecute.
     */
    private class FetchTermsTask extends InnerAsyncTask {

        private Context context;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestTerms((Integer[]) params);
        }

        public FetchTermsTask(Context context) {
            this.context = context;
        }

        protected NetworkResult requestTerms(Integer[] params) {
            return new ThemeApi(context).requestTerms();
        }

        protected void onResult(NetworkResult result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((NetworkResult) result);
        }
    }

    private class TermsWebViewClient extends BaseWebViewClient {

        protected TermsWebViewClient() {
            super(ServiceTermsFragment.this.mContext);
        }

        @Override
        public boolean urlIntercept(WebView view, String url) {
            Logger.logVerbose("UserTermsFragment", "url:" + url);
            if (url.contains("contract.html")) {
                Logger.logVerbose("UserTermsFragment", "?contract:" + url);
                openSubpage(url);
            } else if (url.contains("privacy.html")) {
                Logger.logVerbose("UserTermsFragment", "?privacy:" + url);
                openSubpage(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each load, runs JavaScript that reads the content of the "disagreeAlert" meta
            // tag and passes it to window.java_obj.showDescription.
            String action = "javascript:window.java_obj.showDescription" + "(document.querySelector('meta[name=\"disagreeAlert\"]').getAttribute('content'));";
            view.loadUrl(action);
        }
    }
}
