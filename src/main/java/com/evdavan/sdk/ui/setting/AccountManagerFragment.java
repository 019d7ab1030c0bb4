/*
 * Shows the signed-in account's profile screen and lets the user edit it: nickname, avatar, phone
 * or contact info, email, password and the passport binding. onInitView inflates the layout, fills
 * the @ViewMapping fields and wires the click handlers. Each onResume redraws from the locally
 * cached account, then asks the server for fresh account data and passport status, and both
 * callbacks redraw the same views through fillAccountInfo. The fragment registers as an account
 * observer in onInitData and unregisters in onDetach, so account changes pushed from elsewhere
 * also refill the views. The password row starts SendAuthCodeTask, which checks the account and
 * may send a code before opening the code-entry screen with the authCodeType chosen by
 * refreshAccountViews.
 */
package com.evdavan.sdk.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ImageCacheManager;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.ActivityAuthCode;
import com.evdavan.sdk.ui.login.ForgotVerificationFragment;
import com.evdavan.sdk.ui.login.task.AccountLoginHelper;
import com.evdavan.sdk.ui.setting.task.AccountManagerTasks;
import com.evdavan.sdk.ui.setting.task.ActivityPassportTasks;
import com.evdavan.sdk.ui.theme.PhotoSelector;
import com.evdavan.sdk.ui.view.CircleImageView;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

public class AccountManagerFragment extends BaseFragment implements AccountManager.AccountObserver {

    private static final String TAG = "AccountManagerFragment";
    /* 昵称布局 */
    @ViewMapping(str_ID = "lib_rl_nickname")
    private RelativeLayout nicknameLayout;
    /* 昵称 */
    @ViewMapping(str_ID = "lib_nickname")
    private TextView nicknameText;
    /* 头像布局 */
    @ViewMapping(str_ID = "lib_rl_avatar")
    private RelativeLayout avatarLayout;
    /* 头像 */
    @ViewMapping(str_ID = "lib_account_avatar")
    private CircleImageView avatarImage;
    /* 邮箱布局 */
    @ViewMapping(str_ID = "lib_rl_email")
    private RelativeLayout emailLayout;

    /* 手机布局 */
    @ViewMapping(str_ID = "lib_rl_phone_number")
    private RelativeLayout phoneLayout;
    
    /**
     * Passport row; its tap handler chooses between the unbind screen and the bind screen using
     * passportBound.
     */
    @ViewMapping(str_ID = "lib_rl_tortatix_pass")
    private RelativeLayout passportLayout;
    
    /* 手机号/联系方式 */
    @ViewMapping(str_ID = "lib_phone_num_textview")
    private TextView phoneLabel;

    /* 手机号 */
    @ViewMapping(str_ID = "lib_phone_number")
    private TextView phoneNumberText;

    /* 邮箱 */
    @ViewMapping(str_ID = "lib_email")
    private TextView emailText;

    /* 通行证 */
    @ViewMapping(str_ID = "lib_wm_passport")
    private TextView passportText;
    
    /* 修改密码布局 */
    @ViewMapping(str_ID = "lib_rl_modify_pwd")
    private RelativeLayout modifyPwdLayout;

    /* 设置或修改密码 */
    @ViewMapping(str_ID = "lib_set_or_modify_pwd")
    private TextView modifyPwdText;

    /* 注销帐号布局 */
    @ViewMapping(str_ID = "lib_rl_close_account")
    private RelativeLayout closeAccountLayout;
    
    /* 绑定手机箭头 */
    @ViewMapping(str_ID = "lib_phone_number_arrow_right")
    private ImageView phoneArrow;
    
    /* 绑定邮箱箭头 */
    @ViewMapping(str_ID = "lib_email_arrow_right")
    private ImageView emailArrow;

    /**
     * Root of the inflated layout; it stays null until onInitView runs, so scrollToTopNow must not
     * be called earlier.
     */
    private ScrollView scrollView;
    /**
     * Snapshot taken once in onInitData and used only by the check in onInitViewData and the
     * avatar upload; the other paths read the account again from mCorePlatform each time.
     */
    private Account account;
    /**
     * 2 when the account has no password ("set"), 3 otherwise ("modify"); only refreshAccountViews
     * assigns it, and SendAuthCodeTask.onSuccess passes it on as auth_code_type.
     */
    private int authCodeType;
    /**
     * Used only in onActivityResult for request code 10, to upload the cropped avatar file.
     */
    private AccountManagerTasks avatarUploader;
    /**
     * Set to "set" only by an email-type SendAuthCodeTask; phone-type tasks leave it as it was, so
     * it can be null in the bundle built by onSuccess.
     */
    private String emailAuthAction;
    /** 是否已经绑定通行证 */
    private boolean passportBound;

    @Override
    protected void onInitData() {
        Logger.logVerbose(TAG, "onInitData");
        setIsSameLayoutBetweenLandAndPort(false);
        // Paired with removeAccountObserver in onDetach; between the two calls, onAccountChanged
        // refills the views.
        AccountManager.getInstance().addAccountObserver(this);
        account = mCorePlatform.getAccount(mContext);
        mPhotoSelector = new PhotoSelector(mContext);
        avatarUploader = new AccountManagerTasks(mContext);
    }

    @Override
    protected void onInitTitle(boolean isBackVisible) {
        // Passes true whatever argument it gets, so the back button is always shown on this
        // screen.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_account_manager"));
    }

    @Override
    protected View onInitView(View rootView) {
        Logger.logVerbose(TAG, "onInitView");
        setBackgroundTransparent();
        // Inflated with no parent and cast to ScrollView; scrollToTopNow depends on the layout's
        // root being a ScrollView.
        scrollView = (ScrollView) mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_person_center"), null);
        // Fills every @ViewMapping field from this tree; it must run before bindClickListeners,
        // which dereferences those fields.
        ViewInjector.inject(this, scrollView);
        bindClickListeners();
        scrollToTopNow();
        return scrollView;
    }

    @Override
    protected void onInitViewData() {
        // GM 帐号禁止修改手机和邮箱
        if(account!=null&&account.isGMAccount()) {
            // A disabled layout does not deliver clicks, so the phone and email handlers never
            // run; the gray arrow and text mark both rows as read-only.
            phoneLayout.setEnabled(false);
            emailLayout.setEnabled(false);
            phoneArrow.setBackgroundResource(getResDrawableId("lib_gray_arrow_right"));
            emailArrow.setBackgroundResource(getResDrawableId("lib_gray_arrow_right"));
            phoneNumberText.setTextColor(CommonHelper.getColor(mContext,"lib_text_gray"));
            emailText.setTextColor(CommonHelper.getColor(mContext,"lib_text_gray"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The ScrollView is kept across the configuration change, so the scroll is reset here as
        // well as on first inflation.
        scrollToTopNow();
    }

    /** 滚动到顶部 */
    private void scrollToTopNow() {
        // Animated scroll to the top-left corner of the injected ScrollView.
        scrollView.smoothScrollTo(0, 0);
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        Logger.logDebug(TAG, "restoreDataFromLastConfiguration: ");
        // Redraws the views from the current account after the fragment is restored for a new
        // configuration.
        refreshAccountViews();
    }

    /**
     * A null account leaves every view unchanged; email and avatar are overwritten only when the
     * new value is non-empty, so an earlier value stays on screen otherwise.
     */
    private void fillAccountInfo(Account account) {
        if (null != account) {
            nicknameText.setText(account.getNick());
            if (!StringUtils.isNullOrEmpty(account.getEmail())) {
                emailText.setText(StringUtils.maskAccount(account.getEmail()));
            }
            // Priority: a shown cellphone gives the "my phone number" label with the number;
            // otherwise contact info gives the "bind contact info" label; otherwise the label
            // stays "my phone number" with a "bind phone" prompt. The phone row's click handler
            // follows the same order.
            if (!StringUtils.isNullOrEmpty(account.getShowCellphone())) {
                phoneLabel.setText(getResString("lib_my_phone_number"));
                phoneNumberText.setText(account.getShowCellphone());
            } else if (!StringUtils.isNullOrEmpty(account.getShowContactInfo())) {
                phoneLabel.setText(getResString("lib_bind_contact_info"));
                phoneNumberText.setText(account.getShowContactInfo());
            } else {
                phoneLabel.setText(getResString("lib_my_phone_number"));
                phoneNumberText.setText(getResString("lib_bind_phone_num"));
            }
            if (!StringUtils.isNullOrEmpty(account.getAvatar())) {
            	ImageCacheManager.getInstance(mContext).loadHeadImage(avatarImage, account.getAvatar());
            }
            // The token is what queryPassport stores, so the cached passport name appears before
            // the new query returns.
            if(!StringUtils.isNullOrEmpty(CorePlatform.getMainHandler().getToken())){
            	passportText.setText(CorePlatform.getMainHandler().getToken());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(TAG, "onResume");
        // The local redraw comes first so the screen is filled at once; the two network calls that
        // follow redraw again when their answers arrive.
        refreshAccountViews();
        loadUserInfo();
        queryPassport();
    }

    private void refreshAccountViews() {
        // 帐号信息
        Account account = mCorePlatform.getAccount(mContext);
        // Without a password the row offers "set password" and is hidden unless an email or phone
        // is bound, because its handler sends the code to one of those. A null account falls into
        // the else branch and gets type 3.
        if (account != null && !account.isHasPwd()) {
            modifyPwdText.setText(getResString("SettingFragment_set_pwd"));
            authCodeType = 2; // 设置密码
            if (!account.isHasBindEmailOrPhone()) {
                modifyPwdLayout.setVisibility(View.GONE);
            } else {
                modifyPwdLayout.setVisibility(View.VISIBLE);
            }
        } else {
            modifyPwdLayout.setVisibility(View.VISIBLE);
            modifyPwdText.setText(getResString("SettingFragment_modify_pwd"));
            authCodeType = 3; // 修改密码
        }

        // 邮箱已绑定的前提下禁用编辑
        if (account != null && !StringUtils.isNullOrEmpty(account.getEmail())) {
            // Once an email is bound the row is disabled and grayed; nothing in this class
            // re-enables it.
            emailLayout.setEnabled(false);
            emailArrow.setBackgroundResource(getResDrawableId("lib_gray_arrow_right"));
            emailText.setTextColor(CommonHelper.getColor(mContext,"lib_text_gray"));
        }

        // Passes the freshly read local account, which hides the field of the same name.
        fillAccountInfo(account);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.logVerbose(TAG, "onDetach");
        AccountManager.getInstance().removeAccountObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAccountChanged(Account account) {
        // Refills only the text and avatar; the password row and authCodeType change only in
        // refreshAccountViews.
        fillAccountInfo(account);
    }

    private void bindClickListeners() {
        // Logged here because bindClickListeners runs once per onInitView, that is, each time the
        // view is built.
        Analytics.getInstance().trackEvent(mContext, 1, "openAccountSetView", CommonHelper.getUidMap(mContext));
        avatarLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackClick(mContext, "clickUpdateIconButton", RequestParams.getContextUidMap(mContext));
                // Tapping the avatar only shows a tip; no picker is launched from this handler.
                ToastUtil.show(mContext, getResString("lib_tips_change_avatar"));
            }
        });
        modifyPwdLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent(mContext, 1, "clickAccountPwdButton", CommonHelper.getUidMap(mContext));
                Account account = mCorePlatform.getAccount(mContext);
                if (account == null) {
                    return;
                }
                // The phone is preferred, and the email (type 0) is used only when the phone is
                // empty; without a network connection the tap does nothing and shows nothing.
                String phone = account.getPhone();
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    if (StringUtils.isNullOrEmpty(phone)) {
                        String email = account.getEmail();
                        new SendAuthCodeTask(email, 0).start();
                    } else {
                        new SendAuthCodeTask(phone, 1).start();
                    }
                }
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent(mContext, 1, "clickSetEmailButton", CommonHelper.getUidMap(mContext));
                Account account = mCorePlatform.getAccount(mContext);
                // Opens the bind screen only when no email is bound yet.
                if (account != null && StringUtils.isNullOrEmpty(account.getEmail())) {
                    switchFragment(BindEmailFragment.class, null);
                }
            }
        });

        nicknameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent(mContext, 1, "pressName", CommonHelper.getUidMap(mContext));
                Account account = mCorePlatform.getAccount(mContext);
                if (account != null) {
                    switchFragment(ModifyNickFragment.class, null);
                }
            }
        });

        phoneLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Account account = mCorePlatform.getAccount(mContext);
                if (account != null) {
                	HashMap<String, String> map = CommonHelper.getUidMap(mContext);
                	// Cancel-bind types: 0 for a bound phone, 1 for contact info, 2 for the
                	// passport (see the passport handler). The analytics "account" value is 1 when
                	// a phone is shown and 0 when none is bound.
                	if (!StringUtils.isNullOrEmpty(account.getShowCellphone())) {
                		map.put("account", "1");
                		Analytics.getInstance().trackClick(mContext, "clickUpdatePhoneButton", map);
                		Bundle bundle = new Bundle();
                		bundle.putShort("extra_cancel_bind_type", (short) 0);
                		switchFragment(CancelBindFragment.class, bundle);
                	}
                	else if (!StringUtils.isNullOrEmpty(account.getShowContactInfo())) {
                		Analytics.getInstance().trackClick(mContext, "clickLinkPhoneButton", RequestParams.getContextUidMap(mContext));
                		Bundle bundle = new Bundle();
                		bundle.putShort("extra_cancel_bind_type", (short) 1);
                		switchFragment(CancelBindFragment.class, bundle);    
                	} else {
                		map.put("account", "0");
                		Analytics.getInstance().trackClick(mContext, "clickUpdatePhoneButton", map);
                		Bundle bundle = new Bundle();
                		bundle.putString("source", CommonHelper.setting);
                		// Phone binding from settings sends "12-2"; ActivityPersonCenter uses
                		// "12-1" for the login flow and "12-3" for verification.
                		bundle.putString("dfgaAuthCodeType", "12-2");
                		switchFragment(BindPhoneFragment.class, bundle);
                	}
                }
            }
        });

        closeAccountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Analytics.getInstance().trackClick(mContext, "clickDeleteAccountButton", RequestParams.getContextUidMap(mContext));
            	// Builds the close-account page URL from the user id, the token and the game,
            	// server and role fields of FloatView.KEFUINFO, then opens it in the web
            	// container.
            	Account account = CorePlatform.getMainHandler().getAccount(mContext);
            	if (account != null) {
            		ThemeApi themeApi = new ThemeApi(mContext);
            		String url = themeApi.getCloseAccountUrl("" + account.getUserId(), account.getToken(), FloatView.KEFUINFO.getGameId(), FloatView.KEFUINFO.getServerId(), FloatView.KEFUINFO.getRoleId(), FloatView.KEFUINFO.getRoleName());
            		mContext.startActivity(ActivityContainer.createWebIntent(mContext, url));
            	}
            }
        });
        
        passportLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.getInstance().trackClick(mContext, "clickLinkTortatixPassportButton", RequestParams.getContextUidMap(mContext));
				// passportBound is set only by queryPassport, so it stays false until that query
				// reports a passport.
				if (passportBound) {
					Bundle bundle = new Bundle();
					bundle.putShort("extra_cancel_bind_type", (short) 2);
					// Passes the displayed passport name to the unbind screen.
					bundle.putString("show_account", passportText.getText().toString());
					switchFragment(CancelBindFragment.class, bundle);
				} else {
					Bundle bundle = new Bundle();
					bundle.putShort("wm_passport_from", (short) 1);
					switchFragment(TortatixPassportFragment.class, bundle);
				}
			}
		});
    }

    /**
     * Fetches fresh account data by logging in again with the stored user id and token; success
     * refills the views, and failure is only logged.
     */
    private void loadUserInfo() {
        final Account account = mCorePlatform.getAccount(mContext);
        if (account == null) {
            Log.e(TAG, "getUserInfo: current Account is null");
            return;
        }

        AccountLoginHelper.loginAccount(mContext, account.getUserId(), account.getToken(),
                new RequestCallback<Account>() {

                    @Override
                    public void onSuccess(Account acc) {
                        fillAccountInfo(acc);
                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                        Logger.logWarn(TAG, "getUserInfo onFail: " + errorCode + errorMessage);
                    }
                });
    }
    
    private void queryPassport() {
    	ActivityPassportTasks.queryPassportInfo(mContext, new RequestCallback<ActivityWmPassport>() {
    		@Override
    		public void onSuccess(ActivityWmPassport passport) {
    			// The passport's account name is preferred and its uid is the fallback. If both
    			// are empty, nothing changes and passportBound keeps its earlier value. A null
    			// passport clears the binding, shows the bind prompt and clears the token.
    			if (passport != null) {
    				String wmAccount = passport.getWmAccount();
    				if (TextUtils.isEmpty(wmAccount)) {
    					wmAccount = passport.getWmUid();
    				}
    				if (!TextUtils.isEmpty(wmAccount)) {
    					passportBound = true;
    					passportText.setText(wmAccount);
    					// Storing the name as the main handler's token lets fillAccountInfo show
    					// it on later redraws.
    					CorePlatform.getMainHandler().setToken(wmAccount);
    				}
    			} else {
    				passportBound = false;
    				passportText.setText(getResString("lib_bind_tortatix_account"));
    				CorePlatform.getMainHandler().setToken((String) null);
    			}
    		}
    		
    		@Override
    		public void onFail(int errorCode, String errorMessage) {
    			Logger.logWarn(TAG, "queryWmPassport onFail: " + errorCode + errorMessage);
    		}
    	});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; 8 and 9 go to the photo selector, and 10 uploads the
        // file named by the "save-path" extra, which is skipped with no message when offline.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 8:
            case 9:
                mPhotoSelector.handleResult(requestCode, data);
                break;
            case 10:
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    String pathName = data.getStringExtra("save-path");
                    avatarUploader.updateAvatar(account, pathName, true, null);
                }
                break;
            default:
                Logger.logWarn(TAG, "unprocessed requestCode is " + requestCode);
            }
        }
    }

    /**
     * Sends a code to the given email (type 0) or phone (type 1). Its authCodeType field hides the
     * fragment's field of the same name, so onSuccess names the outer one explicitly.
     */
    private class SendAuthCodeTask extends ApiRequestTask {
        private final int authCodeType;
        private final String account;

        public SendAuthCodeTask(String account, int authCodeType) {
            super(mContext, getResString("lib_sending"));
            this.account = account;
            this.authCodeType = authCodeType;
        }

        /**
         * Called from doInBackground. If checkAccount returns 10008, a code is sent (email code
         * for type 0, SMS with 10 for type 1) and that result is returned. If it returns 0, no
         * code is sent and the code is rewritten to 1 with a type-specific message. Any other
         * result is returned unchanged.
         */
        protected NetworkResult requestAuthCode(Object... params) {
        	ThemeApi themeApi = new ThemeApi(mContext);
            NetworkResult result = themeApi.checkAccount(account);
            if (result.getCode() == 10008) {
                switch (authCodeType) {
                case 0:
                	emailAuthAction = "set";
                    result = themeApi.sendEmailCode(account);
                    break;
                case 1:
                    result = themeApi.sendAuthCode(account, 10);
                    break;
                }
            } else if (result.getCode() == 0) {
                result.setCode(1);
                switch (authCodeType) {
                case 0:
                	emailAuthAction = "set";
                	result.setMessage(getResString("AccountManagerFragment_1"));
                    break;
                case 1:
                	result.setMessage(getResString("AccountManagerFragment_2"));
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onSuccess(NetworkResult result) {
            Bundle bundle = new Bundle();
            bundle.putString("account", account);
            // Reads the outer field (2 or 3), not the task's 0 or 1; for example, a phone-bound
            // account without a password sends auth_code_type 2 from a type-1 task.
            bundle.putInt("auth_code_type", AccountManagerFragment.this.authCodeType);
            bundle.putString("dfgaAuthCodeType", String.valueOf(10));
            bundle.putString("dfgaEmailAuthCodeType", emailAuthAction);
            bundle.putBoolean("isFromSetting", true);
            ActivityAuthCode.start(mContext, ForgotVerificationFragment.class, bundle, true);
        }

        @Override
        protected NetworkResult doInBackground(Object... params) {
            return requestAuthCode(params);
        }
    }
}
