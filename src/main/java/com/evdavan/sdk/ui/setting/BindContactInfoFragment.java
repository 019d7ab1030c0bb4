/*
 * Binds contact info with a code: it requests the code with type 13 and submits it through
 * ThemeApi.bindContactInfo. On success it stores the value through
 * CellphoneAuthTasks.saveContactInfo and closes the activity.
 */
package com.evdavan.sdk.ui.setting;

import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.ui.AuthCodeFragment;
import com.evdavan.sdk.ui.setting.task.CellphoneAuthTasks;

public class BindContactInfoFragment extends AuthCodeFragment {

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_bind_contact_info"));
    }

    @Override
    protected NetworkResult<?> verifyCode(String country, String account, String code) {
        ThemeApi api = new ThemeApi(mContext);
        NetworkResult result = api.bindContactInfo(mCorePlatform.getAccount(mContext), country, account, code);
        return result;
    }

    @Override
    protected void onVerified(NetworkResult<?> result, String code) {
        // The code argument itself is what gets saved, and closing the activity ends the flow
        // here.
        CellphoneAuthTasks.saveContactInfo(mContext, code);
        finishActivity();
    }

    @Override
    protected NetworkResult<?> requestSmsCode(String country, String account) {
        ThemeApi api = new ThemeApi(mContext);
        return api.requestAuthCode(mCorePlatform.getAccount(mContext), country, account, 13);
    }

    @Override
    protected String getAuthType() {
        return String.valueOf(authCodeType);
    }
}
