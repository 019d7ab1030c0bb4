/*
 * Runs the phone-number login screen. The user picks a dialing code from a popup list, types a
 * number, ticks the terms checkbox and taps next. Next checks the terms, network and number
 * format, then starts AccountCheckTask. If the server reports the account as registered, or
 * returns no data, the screen switches to LocalLoginFragment. Otherwise SendCodeTask requests an
 * SMS code and switches to SmsDynamicCodeVerifyFragment, on success or error. The country list is
 * first read from preferences in onInitData and may later be replaced by an asynchronous load,
 * which refreshes the popup adapter. Typed text, focus and checkbox state are saved and restored
 * across configuration changes.
 */
package com.evdavan.sdk.ui.login;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AccountCheckResult;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.setting.task.SettingConfigManager;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.ProtocolTextView;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.AuthUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountLoginFragment extends LoginOptionsBaseFragment {

    private static final String TAG3 = AccountLoginFragment.class.getCanonicalName();
    @ViewMapping(str_ID = "lib_go_back")
    private ImageView goBackButton;
    @ViewMapping(str_ID = "login_logo")
    private View logoView;
    @ViewMapping(str_ID = "lib_account")
    private EditTextWithClearButton accountInput;
    @ViewMapping(str_ID = "lib_next")
    private Button nextButton;
    @ViewMapping(str_ID = "lib_phone_number_layout")
    private RelativeLayout phoneNumberLayout;
    @ViewMapping(str_ID = "lib_select_country_layout")
    private LinearLayout selectCountryLayout;
    @ViewMapping(str_ID = "lib_select_country_text")
    private TextView selectCountryText;
    // protocol
    @ViewMapping(str_ID = "lib_user_protocol_layout")
    private ViewGroup protocolLayout;
    @ViewMapping(str_ID = "lib_cb_user_protocol")
    private CheckBox protocolCheckBox;
    @ViewMapping(str_ID = "lib_tv_user_protocol")
    private ProtocolTextView protocolText;
    @ViewMapping(str_ID = "lib_popup_window_anchor")
    private View popupAnchor;
    private boolean savedFocus;
    private boolean savedChecked;
    /**
     * Set from the "login_go_back" argument in onInitTitle; when true, setupViews hides the back
     * arrow.
     */
    boolean goBackEnabled = false;
    private CountryCodeAdapter countryCodeAdapter;
    private ArrayList<CountryCode> countryCodes;
    protected HiddenPopUp countryPopup;
    private String savedAccount;
    /**
     * Text shown in the country selector. When it is null, updateCountryCodeDisplay defaults it to
     * "86" and areaCode to "1".
     */
    private String countryCode;
    /**
     * Country id that is validated against the number and passed on to both request tasks and the
     * next fragment.
     */
    private String areaCode;
    /**
     * From the "source_type" argument; the value "one_fast_login" makes back navigation call
     * goBack directly.
     */
    private String sourceType;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // An empty input is stored as "", so restore skips setText and leaves the field as it is.
        if (!TextUtils.isEmpty(accountInput.getText().toString())) {
            savedAccount = accountInput.getText().toString();
        } else {
            savedAccount = "";
        }
        savedFocus = accountInput.isFocused();
        savedChecked = protocolCheckBox.isChecked();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        // The account is written back only when something was saved. Focus and the checkbox are
        // restored unconditionally from their saved flags.
        if (!TextUtils.isEmpty(savedAccount)) {
            accountInput.setText(savedAccount);
        }
        if (savedFocus) {
            accountInput.requestFocus();
        }
        protocolCheckBox.setChecked(savedChecked);
    }

    /**
     * Step order matters. setupCountryPopup must create countryPopup before refreshCountryAdapter
     * attaches the adapter to it. loadCountryCodes runs last because its success callback calls
     * refreshCountryAdapter again.
     */
    private void setupViews() {
        if (goBackEnabled) {
            goBackButton.setVisibility(View.GONE);
        }

        setupDebugToggle(logoView);

        // account and code
        updateCountryCodeDisplay();
        setupCountryPopup();
        refreshCountryAdapter();
        loadCountryCodes();

        // drawable
        accountInput.updateClearDrawable(ResourceUtils.getDrawable(mContext, "evdavan_ic_input_clear"));

        // actions
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The number is trimmed before validation and before it is sent in the request
                // tasks.
                final String account = accountInput.getText().toString().trim();

                HashMap<String, String> map = CommonHelper.getUidMap(mContext);
                map.put("areaCode", areaCode);
                // The click is logged with the current areaCode before any check, so blocked
                // attempts are counted too.
                Analytics.getInstance().trackEvent(mContext, "clickPhoneLoginButton", map);
                // Terms are checked first. When the box is unchecked, isTermsAgreed logs a
                // disagree event, a toast is shown and nothing is sent.
                if (!isTermsAgreed(RequestParams.phoneName)) {
                    ToastUtil.show(mActivity, getResString("lib_please_check_terms"));
                    return;
                }

                // When no network is available this branch does nothing and shows no message.
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    // Validity depends on both the selected area code and the typed number. A
                    // rejected number only shows a toast.
                    if (!StringUtils.isValidAccount(areaCode, account)) {
                        ToastUtil.show(mContext, getResString("BindPhoneFragment_2"));
                    } else {
                        new AccountCheckTask(areaCode, account).execute(0);
                    }
                }
            }
        });
        protocolText.setProtocolClickListener(new ProtocolTextView.OnProtocolClickListener() {

            @Override
            public void onProtocolClick(String url) {
                ActivityLogin.openProtocol(mContext, url);
            }
        });
        // Posted so it runs after layout. The 45x40 dp rectangle is in protocolLayout coordinates
        // from its top-left corner, and touches inside it go to the checkbox, enlarging its tap
        // area.
        protocolCheckBox.post(new Runnable() {
            @Override
            public void run() {
                final Rect delegateRect = new Rect(0, 0,
                        ActivityThemeUtils.dpToPx(mContext, 45),
                        ActivityThemeUtils.dpToPx(mContext, 40));
                protocolLayout.setTouchDelegate(new TouchDelegate(delegateRect, protocolCheckBox));
            }
        });
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every checkbox change is mirrored into AuthUtils, so other code reading the
                // protocol state sees the latest choice.
                AuthUtils.setProtocolChecked(isChecked);
            }
        });
    }

    @Override
    protected void onInitData() {
        super.onInitData();

        setIsSameLayoutBetweenLandAndPort(false);
        setFragmentSize(4);

        filterLoginTypes();
        // May yield null. The country helpers then disable the selector and refuse to show the
        // popup until loadCountryCodes supplies data.
        countryCodes = PreferenceManager.getInstance().loadCountryCodes(mContext);
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // The title bar is always hidden, whatever isShowTitle says. Arguments are read here to
        // set goBackEnabled and sourceType.
        super.onInitTitle(false);
        if (getArguments() != null) {
            goBackEnabled = getArguments().getBoolean("login_go_back");
            sourceType = getArguments().getString("source_type");
        }
    }

    @Override
    protected View onInitView(View contentView) {
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_start_account"), null);

        // Login-type buttons are bound on the inflated view before injection. setupViews runs only
        // after ViewInjector has filled the annotated fields it uses.
        bindOtherLoginButtons(view);
        ViewInjector.inject(this, view, 2);
        // Restricts input to digits, since the field holds a phone number.
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        setupViews();

        Analytics.getInstance().trackTypedEvent(mContext, 1, "openLoginView", CommonHelper.emptyUidMap());
        return view;
    }

    @Override
    protected boolean isTermsAgreed(String loginName) {
        // The result comes only from the checkbox. An unchecked box also logs
        // "disagreeLoginViewContract" with the given login name.
        boolean agreed = protocolCheckBox.isChecked();
        if (!agreed) {
            HashMap<String, String> map = CommonHelper.getUidMap(mContext);
            map.put("type", loginName);
            Analytics.getInstance().trackEvent(mContext, "disagreeLoginViewContract", map);
        }
        return agreed;
    }

    /**
     * Shows an icon button for each available login type.
     */
    private void bindOtherLoginButtons(View view) {
        // There are five fixed slots. Login types beyond the fifth are ignored, and unused slots
        // keep the visibility set in the layout.
        ImageView[] otherViews = {
                (ImageView) view.findViewById(getResViewId("lib_other_login_1")),
                (ImageView) view.findViewById(getResViewId("lib_other_login_2")),
                (ImageView) view.findViewById(getResViewId("lib_other_login_3")),
                (ImageView) view.findViewById(getResViewId("lib_other_login_4")),
                (ImageView) view.findViewById(getResViewId("lib_other_login_5")),
        };
        if (loginTypes != null && loginTypes.length > 0) {
            for (int i = 0; i < loginTypes.length && i < otherViews.length; i++) {
                otherViews[i].setVisibility(View.VISIBLE);
                otherViews[i].setImageResource(getOtherLoginIconRes(loginTypes[i]));
                // The tag carries the login type, so the shared loginClickListener can tell which
                // button was tapped.
                otherViews[i].setTag(loginTypes[i]);
                otherViews[i].setOnClickListener(loginClickListener);
            }
        }
    }

    /**
     * Maps a login type to a drawable name and resolves it. For example, 13 gives the id of
     * "lib_weixin_normal", while 3 and 93 share one icon. Any unlisted type leaves resName null
     * and returns -1.
     */
    private int getOtherLoginIconRes(int type) {
        String resName = null;
        switch (type) {
            case -1:
                resName = "lib_visitor_normal";
                break;
            case 0:
                resName = "lib_evdavan_email_normal";
                break;
            case 1:
                resName = "lib_qq_normal";
                break;
            case 2:
                resName = "lib_sina_normal";
                break;
            case 3:
            case 93:
                resName = "lib_pwrd_normal";
                break;
            case 13:
                resName = "lib_weixin_normal";
        }
        return !TextUtils.isEmpty(resName) ? getResDrawableId(resName) : -1;
    }

    @Override
    public void onBackPressed() {
        // Coming from "one_fast_login", back goes straight back. Otherwise the saved-account list,
        // if it has any entries, is shown instead of leaving.
        if ("one_fast_login".equals(sourceType)) {
            goBack();
        } else {
            List<Account> accounts = AccountDbManager.getInstance(mContext).getAccountList();
            if (accounts != null && accounts.size() > 0) {
                Bundle args = null;
                // The translucent flag is forwarded only when set. Otherwise AccountListFragment
                // receives null arguments.
                if (isTranslucent) {
                    args = new Bundle();
                    args.putBoolean("login_translucent", isTranslucent);
                }
                switchFragment(AccountListFragment.class, args, 1);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The defaults apply only while countryCode is still null, normally on the first call. After a
     * selection, the chosen code is simply displayed.
     */
    private void updateCountryCodeDisplay() {
        if (countryCode != null) {
            selectCountryText.setText(countryCode);
        } else {
            countryCode = "86";
            areaCode = "1";
            selectCountryText.setText(countryCode);
        }
    }

    private void setupCountryPopup() {
        countryPopup = new HiddenPopUp(mContext);
        countryPopup.setListView(getResLayoutId("lib_listview_select_country_code"));
        countryPopup.setBackground(getResDrawableId("evdavan_login_edittext_bg"));
        countryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (countryCodes != null) {
                    // Picking the country that is already selected keeps the typed number. Picking
                    // a different country replaces both codes and clears the input, because the
                    // number was typed for the old country.
                    if (!countryCodes.get(position).getCountryId().equals(areaCode)) {
                        countryCode = countryCodes.get(position).getCode();
                        areaCode = countryCodes.get(position).getCountryId();
                        accountInput.setText("");
                    }
                    updateCountryCodeDisplay();
                    countryPopup.hidePopupWindow();
                    HashMap<String, String> map = CommonHelper.getUidMap(mContext);
                    map.put("areaCode", areaCode);
                    Analytics.getInstance().trackTypedEvent(mContext, 1, "clickPhoneCodeButton", map);
                }
            }
        });
        countryPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Height is reset on dismiss, so each showCountryPopup decides it again for the
                // current orientation and list size.
                countryPopup.setPopupWindowHeight(0);
            }
        });
        selectCountryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackTypedEvent(mContext, 1, "clickPhoneNumListButton", CommonHelper.emptyUidMap());
                // The keyboard is hidden before the popup opens.
                hiddenInputKeyboard();
                showCountryPopup();
            }
        });
    }

    /**
     * Does nothing with a null or empty list. The width follows the phone-number row.
     */
    private void showCountryPopup() {
        if (countryCodes != null && countryCodes.size() > 0) {
            countryPopup.setPopupWindowWidth(phoneNumberLayout.getWidth()
                    + ActivityThemeUtils.dpToPx(mContext, 0));
            // Portrait with other login types gives 200 dp and a threshold of 5. Portrait without
            // them gives 160 dp, and landscape gives 140 dp, both with a threshold of 4. For
            // example, portrait with login types and 6 codes fixes the height at 200 dp. With 3
            // codes, no fixed height is set.
            int defaultSize = 4;
            int popupWindowHeight;
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if ((loginTypes != null && loginTypes.length != 0)) {
                    popupWindowHeight = 200;
                    defaultSize = 5;
                } else {
                    popupWindowHeight = 160;
                }
            } else {
                popupWindowHeight = 140;
            }
            if (countryCodes != null && countryCodes.size() >= defaultSize) {
                countryPopup.setPopupWindowHeight(ActivityThemeUtils.dpToPx(mContext, popupWindowHeight));
            }
            countryPopup.showAndHideInMiddle(popupAnchor, -1);
        }
    }

    private void refreshCountryAdapter() {
        // The selector is clickable only when there is an actual choice, meaning more than one
        // code.
        if (countryCodes != null && countryCodes.size() > 1) {
            selectCountryLayout.setEnabled(true);
        } else {
            selectCountryLayout.setEnabled(false);
        }
        // The adapter is created once; later calls swap in the new list. This always touches
        // countryPopup, so that must already exist.
        if (countryCodeAdapter == null) {
            countryCodeAdapter = new CountryCodeAdapter(mContext, countryCodes);
        } else {
            countryCodeAdapter.setCountryCodes(countryCodes);
        }
        countryPopup.setAdapter(countryCodeAdapter);
    }

    /**
     * Loads the country code list if it has not been loaded yet.
     */
    private void loadCountryCodes() {
        if (!SettingConfigManager.getInstance().isCountryCodesLoaded()) {
            SettingConfigManager.getInstance().loadCountryCodes(mContext, new SettingConfigManager.ValueCallback<ArrayList<CountryCode>>() {
                @Override
                public void onSuccess(ArrayList<CountryCode> data) {
                    // Replaces the list read from preferences. On failure the current list stays
                    // and only a warning is logged.
                    countryCodes = data;
                    refreshCountryAdapter();
                }

                @Override
                public void onFail() {
                    Logger.logWarn(TAG3, "update country code fail");
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An open popup is closed on rotation, because its size was computed for the old layout.
        if (countryPopup != null && countryPopup.isShowing()) {
            countryPopup.hidePopupWindow();
        }
    }

    /**
     * Asks whether the account has a password set, showing the "lib_verifying" progress text while
     * it runs.
     */
    private class AccountCheckTask extends ApiRequestTask {

        private final String countryId;
        private final String account;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestAccountCheck(params);
        }

        public AccountCheckTask(String areaCode, String account) {
            super(AccountLoginFragment.this.mContext, AccountLoginFragment.this.getResString("lib_verifying"));
            countryId = areaCode;
            this.account = account;
        }

        protected NetworkResult requestAccountCheck(Object... params) {
            // Only the number is sent. countryId is carried forward to the next screen.
            return new ThemeApi(AccountLoginFragment.this.mContext).whetherSetPassword(account);
        }

        @Override
        protected void onSuccess(NetworkResult result) {
            AccountCheckResult rsp = (AccountCheckResult) result.getData();
            // Missing data is treated like a registered account, so the user goes to password
            // login rather than SMS.
            if (rsp == null || rsp.isRegistered()) {
                Bundle args = new Bundle();
                args.putString("countryId", countryId);
                args.putString("account", account);
                switchFragment(LocalLoginFragment.class, args);
            } else {
                // An unregistered number gets an SMS code sent before the verify screen opens.
                new SendCodeTask(countryId, account).execute(0);
            }
        }
    }

    private class SendCodeTask extends ApiRequestTask {

        private final String account;
        private final String countryId;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestSendCode(params);
        }

        public SendCodeTask(String areaCode, String account) {
            super(AccountLoginFragment.this.mContext, AccountLoginFragment.this.getResString("lib_sending"));
            this.account = account;
            countryId = areaCode;
        }

        protected NetworkResult requestSendCode(Object... params) {
            // The fixed 16 is passed through as given to sendAuthCode, with the country id and
            // number.
            return new ThemeApi(AccountLoginFragment.this.mContext).sendAuthCode(countryId, account, 16);
        }

        @Override
        protected void onSuccess(NetworkResult result) {
            // The fragment may be detached when the request finishes; switching then is skipped.
            if (getActivity() != null) {
                Bundle args = new Bundle();
                args.putString("countryId", countryId);
                args.putString("account", account);
                switchFragment(SmsDynamicCodeVerifyFragment.class, args);
            }
        }

        /**
         * After the base error handling, the verify screen still opens, flagged with
         * "auth_code_fail" so it knows no code was sent.
         */
        @Override
        protected void onError(NetworkResult<?> result) {
            super.onError(result);
            if (getActivity() != null) {
                Bundle args = new Bundle();
                args.putString("countryId", countryId);
                args.putString("account", account);
                args.putBoolean("auth_code_fail", true);
                switchFragment(SmsDynamicCodeVerifyFragment.class, args);
            }
        }
    }
}
