/*
 * Reads the bind type, source and dfgaAuthCodeType from the arguments, then builds a single phone
 * field whose next button checks the number for country id 1 before starting PhoneAuthCodeTask.
 * That task sends the code request off the main thread and, on success, packs the typed phone and
 * the fields read at entry into a bundle for BindAccountFragment. Opening the screen and every tap
 * on next are each tracked through Analytics with the user's uid map.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * Screen for entering the phone to bind (China, area 1, +86). A valid number gets a code sent and
 * the flow moves to BindAccountFragment. extra_bind_phone_type 3 (login flow) is passed on; 2
 * (verify flow) goes on as 4, verifying the new phone.
 */
public class BindPhoneFragment extends BaseFragment {
    /**
     * The same key is read on entry and written on exit, so the next screen finds the type,
     * possibly rewritten, under the same name.
     */
    private static final String EXTRA_BIND_PHONE_TYPE = "extra_bind_phone_type";
    private static final String COUNTRY_ID = "1";

    @ViewMapping(str_ID = "lib_select_country_text", type = "id")
    private TextView countryText;
    @ViewMapping(str_ID = "lib_bind_account", type = "id")
    private EditText phoneInput;
    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button nextButton;

    /**
     * Zero when the argument is missing, since getShort defaults to 0; only the value 2 is
     * rewritten on the way out.
     */
    private short bindType;
    private String source;
    /**
     * Not used on this screen; it is copied unchanged into the bundle for the next one, as is
     * source.
     */
    private String dfgaAuthCodeType;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            bindType = getArguments().getShort(EXTRA_BIND_PHONE_TYPE);
            source = getArguments().getString("source");
            dfgaAuthCodeType = getArguments().getString("dfgaAuthCodeType");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("BindPhoneFragment_1"));
    }

    @Override
    protected View onInitView(View view) {
        View rootView = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_bind", "layout"), null);
        ViewInjector.inject(this, rootView);
        countryText.setText("+86");
        phoneInput.setHint(getResString("lib_input_phone"));
        nextButton.setText(getResString("lib_next"));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneInput.getText().toString().trim();
                // An invalid number only shows a toast, and a valid number with no network does
                // nothing visible; the click event is tracked in every case.
                if (!StringUtils.isValidAccount(COUNTRY_ID, phone)) {
                    ToastUtil.show(mContext, getResString("BindPhoneFragment_2"));
                } else if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    new PhoneAuthCodeTask(mContext, phone).execute();
                }
                Analytics.getInstance().trackEvent(mContext, 1, "clickSetPhoneNextButton", CommonHelper.getUidMap(mContext));
            }
        });
        Analytics.getInstance().trackEvent(mContext, 1, "openSetPhoneView", CommonHelper.getUidMap(mContext));
        return rootView;
    }

    class PhoneAuthCodeTask extends ApiRequestTask {
        private final String phone;

        PhoneAuthCodeTask(Context context, String phone) {
            super(context, BindPhoneFragment.this.getResString("BindPhoneFragment_3"));
            this.phone = phone;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The current account, the fixed country id and the typed phone are sent with code
            // type 13, the same value later put in the bundle as auth_code_type.
            return new ThemeApi(mContext).requestAuthCode(mCorePlatform.getAccount(mContext), COUNTRY_ID, phone, 13);
        }

        @Override
        protected void onSuccess(NetworkResult<?> result) {
            Bundle bundle = new Bundle();
            bundle.putString("account", phone);
            bundle.putString("countryId", COUNTRY_ID);
            bundle.putInt("auth_code_type", 13);
            bundle.putString("source", source);
            bundle.putString("dfgaAuthCodeType", dfgaAuthCodeType);
            // Worked: type 2 becomes 4, while 3 and a missing type (0) pass through unchanged.
            bundle.putShort(EXTRA_BIND_PHONE_TYPE, bindType == 2 ? (short) 4 : bindType);
            switchFragment(BindAccountFragment.class, bundle);
        }
    }
}
