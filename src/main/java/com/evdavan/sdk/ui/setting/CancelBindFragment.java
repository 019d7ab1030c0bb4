/*
 * Reads the type, the just-bound flag and an optional display string from the arguments, then
 * fills the value line, the tip and a single action button from them. Without a display string the
 * value falls back to the signed-in account. Type 2 routes the button through a confirm dialog to
 * unbindPassport, which submits through ActivityPassportTasks and goes back on success; every
 * other type opens BindPhoneFragment with a mapped bind type and the setting source.
 */
package com.evdavan.sdk.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.setting.task.ActivityPassportTasks;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * Shows what is bound (extra_cancel_bind_type 0 phone, 1 contact info, 2 passport, named by
 * show_account) and offers the next step: change the phone, bind a phone, or unbind the
 * passport. bindInfoState marks a binding that has just succeeded.
 */
public class CancelBindFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_cancel_bind_value", type = "id")
    private TextView valueText;
    @ViewMapping(str_ID = "lib_cancel_bind_tips", type = "id")
    private TextView tipsText;
    @ViewMapping(str_ID = "lib_cancel_bind_button", type = "id")
    private Button actionButton;

    /**
     * A missing argument reads as 0, so without extras the screen behaves as the phone case.
     */
    private short type;
    /**
     * Changes only the tip text, never the action offered.
     */
    private boolean justBound;
    private String showAccount;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            type = getArguments().getShort("extra_cancel_bind_type");
            justBound = getArguments().getBoolean("bindInfoState");
            showAccount = getArguments().getString("show_account");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        // Type 2 gets the passport title; 0 and 1 share one title.
        mTitleLayout.setTitle(getResString(type == 2 ? "CancelBindFragment_passport" : "BindAuthFragment_2"));
    }

    @Override
    protected View onInitView(View view) {
        View rootView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_cancel_bind"), null);
        ViewInjector.inject(this, rootView);
        Account account = mCorePlatform.getAccount(mContext);
        String value = showAccount;
        // A null or empty show_account counts as absent; with no signed-in account the value stays
        // as passed, possibly null.
        if (StringUtils.isNullOrEmpty(value) && account != null) {
            // Only type 1 selects contact info, so type 2 without show_account also shows the
            // cellphone here.
            value = type == 1 ? account.getShowContactInfo() : account.getShowCellphone();
        }
        valueText.setText(value);
        tipsText.setText(getResString(justBound ? "CancelBindFragment_bound" : "CancelBindFragment_current"));
        if (type == 2) {
            actionButton.setText(getResString("CancelBindFragment_unbind"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(getResString("CancelBindFragment_unbind_confirm"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            unbindPassport();
                        }
                    });
                }
            });
        } else {
            actionButton.setText(getResString(type == 0 ? "CancelBindFragment_change_phone" : "BindPhoneFragment_1"));
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Worked: type 0 sends 2, which BindPhoneFragment forwards as 4; type 1 sends
                    // 0, which is passed on unchanged.
                    bundle.putShort("extra_bind_phone_type", type == 0 ? (short) 2 : (short) 0);
                    bundle.putString("source", CommonHelper.setting);
                    switchFragment(BindPhoneFragment.class, bundle);
                }
            });
        }
        return rootView;
    }

    private void unbindPassport() {
        // A failure shows the message from the callback as is and the screen stays open.
        ActivityPassportTasks.submitPassportAction(mContext, new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                ToastUtil.show(mContext, getResString("CancelBindFragment_unbound"));
                // Returns only after the success toast has been shown.
                goBack();
            }

            @Override
            public void onFail(int code, String message) {
                ToastUtil.show(mContext, message);
            }
        });
    }
}
