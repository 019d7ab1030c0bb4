/*
 * Provides the shared behavior for login-choice screens that offer several login methods.
 * Subclasses tag each option view with an Integer login type and attach loginClickListener, which
 * logs an analytics event, checks the terms through the isTermsAgreed hook, and then opens either
 * an in-SDK login fragment or a third-party login. Third-party logins wait until the stored
 * consent flag is set, and they show a consent dialog if it is not. filterLoginTypes loads the
 * stored option list and drops codes that AccountManager rejects. Activity results are forwarded
 * to LoginHandlerRegistry so that third-party login callbacks can complete.
 */
package com.evdavan.sdk.ui.login;

import android.content.Intent;
import android.view.View;

import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.version.VersionInfo;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.lite.LoginHandlerRegistry;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.ArrayUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;

public abstract class LoginOptionsBaseFragment extends BaseLoginFragment {

    private static final String TAG = LoginOptionsBaseFragment.class.getCanonicalName();
    /**
     * Counts taps on the view passed to setupDebugToggle, and resets to 0 once debug mode is
     * switched on.
     */
    private int clickCount = 0;

    /**
     * Set only by filterLoginTypes; it stays null when no options are stored.
     */
    protected int[] loginTypes = null;

    protected View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each clickable option must carry an Integer tag; a missing tag fails on unboxing.
            int loginType = (Integer) v.getTag();
            boolean isFastLogin = EvdavanConfig.getInstance().checkFastLogin(mContext);
            // Codes 0 and 93 open an in-SDK login fragment; 1, 13 and 2 go through
            // loginWithThirdParty; any other code is ignored.
            switch (loginType) {
                case 0:
                    Analytics.getInstance().logTypedEvent(mContext, 1, "clickEvdaVanEmailLoginButton", CommonHelper.emptyUidMap());
                    if (ensureTermsAgreed(RequestParams.evdavanEmailValue)) {
                        // The precheck result, translucency and fast-login flag are passed on so
                        // the new login activity matches the current one.
                        ActivityLogin.start(mContext, EvdavanEmailLoginFragment.class, (short) 0,
                                ((LoginManager.LoginPrecheck) getActivity()).check(), isTranslucent, isFastLogin);
                    }
                    break;
                case 1:
                    Analytics.getInstance().logTypedEvent(mContext, 1, "clickQQLoginButton", CommonHelper.emptyUidMap());
                    if (ensureTermsAgreed(RequestParams.qqValue)) {
                        loginWithThirdParty((short) 1);
                    }
                    break;
                case 13:
                    Analytics.getInstance().logTypedEvent(mContext, 1, "clickWeChatLoginButton", CommonHelper.emptyUidMap());
                    if (ensureTermsAgreed(RequestParams.wechatValue)) {
                        loginWithThirdParty((short) 13);
                    }
                    break;
                case 2:
                    Analytics.getInstance().logTypedEvent(mContext, 1, "clickWeiBoLoginButton", CommonHelper.emptyUidMap());
                    if (ensureTermsAgreed(RequestParams.weiboValue)) {
                        loginWithThirdParty((short) 2);
                    }
                    break;
                case 93:
                    Analytics.getInstance().logEvent(mContext, "clickNativeTortatixLoginButton", RequestParams.emptyUidMap());
                    if (ensureTermsAgreed(RequestParams.tortatixNativeValue)) {
                        ActivityLogin.start(mContext, NativeAccountLoginFragment.class, (short) 93,
                                ((LoginManager.LoginPrecheck) getActivity()).check(), isTranslucent, isFastLogin);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    protected void filterLoginTypes() {
        PreferenceManager pm = PreferenceManager.getInstance();
        loginTypes = pm.loadLoginOptions(mContext);
        if (loginTypes != null) {
            for (int i = 0; i < loginTypes.length; i++) {
                if (AccountManager.isValidCode(loginTypes[i])) {
                    continue;
                }
                // removeAt returns a new array without index i; the i-- makes the loop recheck the
                // same index, which now holds the next element. For example, if the entry at index
                // 1 fails, the loop looks at index 1 again rather than skipping what moved there.
                loginTypes = ArrayUtils.removeAt(loginTypes, i--);
            }
        }
    }

    /**
     * 用户同意服务条款
     *
     * @param terms 协议
     * @return 用户已同意服务条款
     */
    protected boolean isTermsAgreed(String terms) {
        // The base version treats every terms string as agreed; a subclass overrides this to hold
        // back the login buttons until the user accepts.
        return true;
    }

    private boolean ensureTermsAgreed(String terms) {
        boolean agreed = isTermsAgreed(terms);
        if (!agreed) {
            // A refused check shows a toast and stops that login option here.
            ToastUtil.show(mActivity, getResString("lib_please_check_terms"));
        }
        return agreed;
    }

    protected void setupDebugToggle(View view) {
        if (view == null) {
            // The debug toggle needs a real view to attach to, so null is rejected at once.
            throw new IllegalArgumentException();
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps 1 to 20 only count. The 21st tap shows the version, turns on debug mode and
                // resets the count, so a further 21 taps are needed to trigger it again.
                if (clickCount < 20) {
                    clickCount++;
                } else {
                    ToastUtil.show(mContext, VersionInfo.getVersion());
                    EvdavanPlatform.getInstance().setDebugMode(mContext,  true);
                    clickCount = 0;
                }
            }
        });
    }

    protected void loginWithThirdParty(short platformCode) {
        PreferenceManager pm = PreferenceManager.getInstance();
        // Once the stored consent flag is true, third-party login goes ahead with no dialog;
        // before that, every attempt shows the dialog.
        if (pm.getThirdLoginProtocolStatus(mContext)) {
            loginByPlatform(platformCode);
        } else {
            showSensitiveInfoDialog(platformCode);
        }
    }

    private void loginByPlatform(short platformCode) {
        //login by third account
        if (platformCode == 1) {
            // Only codes 1, 2 and 13 map to a platform; any other code does nothing.
            LoginHandlerRegistry.getInstance().loginWithThirdPlatform(mActivity, ThirdPlatform.QQ, false);
        } else if (platformCode == 2) {
            LoginHandlerRegistry.getInstance().loginWithThirdPlatform(mActivity, ThirdPlatform.SINA, false);
        } else if (platformCode == 13) {
            LoginHandlerRegistry.getInstance().loginWithThirdPlatform(mActivity, ThirdPlatform.WEIXIN, false);
        }
    }

    private void showSensitiveInfoDialog(final short platformCode) {
        String title = getResString("lib_tips_third_login_sensitive_info_title");
        String message = getResString("lib_tips_third_login_sensitive_info_message");
        String agreeText = getResString("lib_serve_terms_agree");
        String disAgreeText = getResString("lib_serve_terms_disagree");

        AlertTitleDialog dialog = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"))
            .setAlertTitle(title)
            .setAlertMessage(message)
            .setPositiveButton(agreeText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceManager pm = PreferenceManager.getInstance();
                    // The consent flag is saved before login starts, so later attempts skip the
                    // dialog. The disagree button has no listener, so it starts no login.
                    pm.saveThirdLoginProtocolStatus(mContext, true);
                    loginByPlatform(platformCode);
                }
            })
            .setNegativeButton(disAgreeText, null).create();
        // In fast-login mode the dialog window gets the immersive style like the rest of the
        // screen.
        if (EvdavanConfig.getInstance().checkFastLogin(mContext)) {
            ActivityThemeUtils.applyImmersive(dialog.getWindow());
        }
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        ((ActivityStartAccount) mActivity).finishSelf();
        // Response 3 is sent to CorePlatform only when the precheck reports a normal login;
        // otherwise the activity is just finished.
        boolean isNormal = ((LoginManager.LoginPrecheck) getActivity()).check();
        if (isNormal) {
            CorePlatform.getInstance().dispatchResponse(mContext, 3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(TAG, "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        // Third-party SDK results arrive through the fragment, so they are handed to the registry
        // that started the login.
        LoginHandlerRegistry.getInstance().onActivityResult(requestCode, resultCode, data);
    }

}
