/*
 * Shows a terms page in a WebView inside a dialog with agree and disagree buttons. newInstance
 * stores the terms URL in the arguments, and onCreate reads it back; if it is empty, setupViews
 * loads a built-in default page. Both buttons report to the optional TermsClickListener and then
 * dismiss. On a configuration change the view is inflated and wired again inside the existing root
 * instead of the fragment being recreated. Links tapped inside the page open in a separate web
 * activity through TermsWebViewClient.
 */
package com.evdavan.sdk.ui.login;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.BaseWebViewClient;
import com.evdavan.sdk.ui.view.TitleLayout;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.ViewInjector;

public class TermsDialogFragment extends DialogFragment {

    @ViewMapping(str_ID = "title_layout")
    private TitleLayout titleLayout;

    @ViewMapping(str_ID = "webview")
    private WebView    webView;

    @ViewMapping(str_ID = "btn_positive")
    private Button buttonPositive;

    @ViewMapping(str_ID = "btn_negative")
    private Button buttonNegative;

    private String       termsUrl;
    /**
     * Set in onCreateView, and setupViews depends on it for resources and the web client, so
     * setupViews must run after onCreateView.
     */
    private Context      activityContext;
    /**
     * Optional; with no listener set, both buttons still dismiss the dialog.
     */
    private TermsClickListener termsListener;

    public static TermsDialogFragment newInstance(Context paramContext, String paramString) {
        TermsDialogFragment localTermsDialogFragment = new TermsDialogFragment();
        Bundle localBundle = new Bundle();
        localBundle.putString("terms_url", paramString);
        localTermsDialogFragment.setArguments(localBundle);
        // The LibDialog style is looked up with the caller's context because the fragment has no
        // context of its own yet.
        localTermsDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceUtils.getStyleId(paramContext, "LibDialog"));
        return localTermsDialogFragment;
    }

    public void setTermsListener(TermsClickListener paramITermsService) {
        this.termsListener = paramITermsService;
    }

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        if (getArguments() != null) {
            // termsUrl stays null when there are no arguments, and setupViews then falls back to
            // the default page.
            this.termsUrl = getArguments().getString("terms_url");
        }
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater paramLayoutInflater,
            @Nullable ViewGroup paramViewGroup, @Nullable Bundle paramBundle) {
        this.activityContext = getActivity();
        // Runs on every call, including the rebuild in onConfigurationChanged, so the immersive
        // setup is applied again after rotation.
        ActivityThemeUtils.applyDialogImmersive(getDialog());
        if(EvdavanConfig.getInstance().checkFastLogin(this.activityContext)) {
            ActivityThemeUtils.applyImmersive(getDialog().getWindow());
        }
        View localView = paramLayoutInflater.inflate(ResourceUtils.getLayoutId(this.activityContext, "lib_dialog_facial_terms"), null);
        return localView;
    }

    public void onViewCreated(View paramView, @Nullable Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
        setupViews(paramView);
    }

    private void setupViews(View paramView) {
        // Outside touches do not close the dialog, so the buttons are the way to dismiss it from
        // the screen.
        getDialog().setCanceledOnTouchOutside(false);
        ViewInjector.inject(this, paramView);
        // LOAD_NO_CACHE makes each open fetch the terms page from the network rather than a cached
        // copy.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The title's return action is cleared and a solid line shown, so the title only serves as
        // a header.
        this.titleLayout.setReturnListener(null);
        this.titleLayout.showSolidLine();
        this.titleLayout.setTitle(ResourceUtils.getString(this.activityContext, "lib_tips_title"));
        this.webView.setWebViewClient(new TermsWebViewClient(this.activityContext));
        if (TextUtils.isEmpty(termsUrl)) {
            this.termsUrl = "https://safestatic.games.example/facial/facecontract.html";
        }
        this.webView.loadUrl(this.termsUrl);
        this.buttonPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                if (termsListener != null) {
                    termsListener.onAgree(paramView);
                }
                dismiss();
            }
        });
        this.buttonNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                if (termsListener != null) {
                    termsListener.onDisagree(paramView);
                }
                dismiss();
            }
        });
    }

    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        // The root view stays in place and its children are replaced with a fresh layout, which
        // keeps the dialog open while its layout changes. The web page loads again from termsUrl.
        ViewGroup localViewGroup = (ViewGroup) getView();
        if (localViewGroup != null) {
            localViewGroup.removeAllViewsInLayout();
            View localView = onCreateView(getActivity().getLayoutInflater(), localViewGroup, null);
            // setupViews runs before addView, so ViewInjector binds the fields to the new children
            // and not to the views that were removed.
            setupViews(localView);
            localViewGroup.addView(localView);
        }
    }

    private static class TermsWebViewClient extends BaseWebViewClient {

        private final Context hostContext;

        private TermsWebViewClient(Context paramContext) {
            super(paramContext);
            this.hostContext = paramContext;
        }

        /**
         * When BaseWebViewClient routes a URL here, it opens that URL in a separate web activity
         * titled with the tips string and returns true, so the terms WebView itself does not
         * navigate away.
         */
        public boolean urlIntercept(WebView paramWebView, String paramString) {
            ActivityContainer.startWebActivity(this.hostContext,
                    ResourceUtils.getString(this.hostContext, "lib_tips_title"), paramString);
            return true;
        }
    }
}
