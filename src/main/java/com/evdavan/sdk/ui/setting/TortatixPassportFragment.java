/*
 * Reads the origin from wm_passport_from, then on the bind button checks that both fields are
 * filled before handing them to a TortatixPassportAuthHandler with loading shown. The handler's
 * callback either toasts the failure message or calls onBound. onBound decides by origin whether
 * to return to the previous screen or report to the game and finish the whole activity.
 */
package com.evdavan.sdk.ui.setting;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.handler.TortatixPassportAuthHandler;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * Binds a passport to the account: its user name and password are verified (with the slider
 * captcha when asked) and the passport is bound. Opened from account settings (wm_passport_from
 * 1, goes back after binding) or by the game (2, hands the passport to the game's listener and
 * closes).
 */
public class TortatixPassportFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_passport_account", type = "id")
    private EditText accountInput;
    @ViewMapping(str_ID = "lib_passport_password", type = "id")
    private EditText passwordInput;
    @ViewMapping(str_ID = "lib_passport_bind", type = "id")
    private Button bindButton;

    /**
     * Defaults to 0 without arguments; every value but 2 takes the goBack path.
     */
    private short from;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            from = getArguments().getShort("wm_passport_from");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("CancelBindFragment_passport"));
    }

    @Override
    protected View onInitView(View view) {
        View rootView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_passport_bind"), null);
        ViewInjector.inject(this, rootView);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed but the password is kept exactly as typed, so spaces in
                // a password count.
                String username = accountInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                // A user name of only spaces is empty after trimming and stops here as well.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(mContext, getResString("lib_passport_input_empty"));
                    return;
                }
                // A new handler is built from the activity on each tap, so no state carries over
                // between attempts.
                TortatixPassportAuthHandler handler = new TortatixPassportAuthHandler(mActivity);
                handler.setShowLoading(true);
                handler.verifyAccountWithCallback(username, password, new RequestCallback<ActivityWmPassport>() {
                    @Override
                    public void onSuccess(ActivityWmPassport passport) {
                        onBound(passport);
                    }

                    @Override
                    public void onFail(int code, String message) {
                        ToastUtil.show(mContext, message);
                    }
                });
            }
        });
        return rootView;
    }

    private void onBound(ActivityWmPassport passport) {
        ToastUtil.show(mContext, getResString("lib_passport_bound"));
        if (from == 2) {
            EvdavanPlatform.OnBindWmPassportListener listener = mCorePlatform.getBindWmPassportListener();
            // With no listener or a null passport, nothing is reported and the token is not set,
            // but the activity still finishes.
            if (listener != null && passport != null) {
                // The game gets the account name, or the uid when the name is empty; the same
                // value is stored as the platform token before the listener runs.
                String wmAccount = TextUtils.isEmpty(passport.getWmAccount()) ? passport.getWmUid() : passport.getWmAccount();
                mCorePlatform.setToken(wmAccount);
                listener.onSuccess(wmAccount);
            }
            finishActivity();
        } else {
            goBack();
        }
    }
}
