/*
 * Shows the current account's real-name verification: the name, the ID number and a status banner.
 * onInitData reads the entry source and an optional JSON copy of the identification from the
 * arguments. It then takes the identification from the account, or else parses that JSON with
 * Gson. onInitView injects the layout and calls updateView. updateView first logs an
 * openRealNameView analytics event tagged with region type and source, then sets the banner from
 * the status. Without an identification a toast reports the failure and the text views keep their
 * inflated contents.
 */
package com.evdavan.sdk.ui.setting;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.UserIdentification;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class RealNameFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_real_name_confirmed_text_view")
    private TextView realNameConfirmedView;
    @ViewMapping(str_ID = "lib_ID_number_confirmed_text_view")
    private TextView idNumberConfirmedView;

    @ViewMapping(str_ID = "lib_real_name_fail_layout")
    private View realNameFailLayout;
    @ViewMapping(str_ID = "lib_real_name_check_text_view")
    private TextView realNameCheckText;
    @ViewMapping(str_ID = "lib_real_name_check_layout")
    private View realNameCheckLayout;

    //是否是海外版本
    private boolean oversea;
    private Account account;
    //进入的来源
    private String source;
    /**
     * Stays null when there is no account or no usable identification, which sends updateView to
     * the toast branch.
     */
    private UserIdentification identification;
    private String identificationJson;

    @Override
    protected void onInitData() {
        super.onInitData();

        if (getArguments() != null) {
            // A missing "source" key falls back to CommonHelper.setting; identificationJson stays
            // null if its key is absent.
            source = getArguments().getString("source", CommonHelper.setting);
            identificationJson = getArguments().getString(CommonHelper.settingRealname);
        } else {
            source = CommonHelper.setting;
        }
        account = mCorePlatform.getAccount(mContext);
        if (account != null) {
            oversea = account.isOversea();
            // Must run after identificationJson is read, because loadIdentification falls back to
            // it.
            identification = loadIdentification();
        }
    }

    @Override
    protected View onInitView(View rootView) {
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_realname_authenticated"), null);
        ViewInjector.inject(this, view);
        updateView();
        return view;
    }

    private UserIdentification loadIdentification() {
        UserIdentification identification = null;
        // The identification held by the account takes priority over the JSON passed in the
        // arguments.
        if (account.getIdentification() != null) {
            identification = account.getIdentification();
        } else if (identificationJson != null) {
            identification = parseIdentification(identificationJson);
        }
        return identification;
    }

    private UserIdentification parseIdentification(String identificationJson) {
        // Null or empty JSON returns null without calling Gson.
        if (!TextUtils.isEmpty(identificationJson)) {
            UserIdentification identification = null;
            try {
                // A parse error is caught and printed, leaving the result null.
                identification = new Gson().fromJson(identificationJson, new TypeToken<UserIdentification>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return identification;
        }
        return null;
    }

    private void updateView() {
        HashMap<String, String> map = CommonHelper.emptyUidMap();
        // oversea picks the analytics "type": CommonHelper.other when true, CommonHelper.china
        // otherwise.
        map.put("type", oversea ? CommonHelper.other : CommonHelper.china);
        map.put("source", source);
        Analytics.getInstance().trackEvent(mContext, 1, "openRealNameView", map);

        // The fail layout is hidden first and shown again only for status 3.
        realNameFailLayout.setVisibility(View.GONE);
        if (identification != null) {
            // Status 2 shows the checking text. Status 3 shows the failed text, a red banner
            // background and the fail layout. Status 1 and any other value hide the banner.
            switch (identification.getStatus()) {
                case 1:
                    realNameCheckLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    realNameCheckText.setText(getResString("lib_real_name_checking"));
                    break;
                case 3:
                    realNameCheckText.setText(getResString("lib_real_name_check_failed"));
                    realNameCheckLayout.setBackgroundResource(CommonHelper.getDrawableId(mContext, "lib_red_with_corner_background_realname"));
                    realNameFailLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    realNameCheckLayout.setVisibility(View.GONE);
                    break;
            }
            // Each line is the label, then ": ", then the value, e.g. the real-name label followed
            // by ": " and the stored name.
            realNameConfirmedView.setText(getResString("lib_real_name_authenticate_real_name")
                    + ": " + identification.getRealName());
            idNumberConfirmedView.setText(getResString("lib_real_name_authenticate_card_id")
                    + ": " + identification.getIdNumber());
        } else {
            ToastUtil.show(mContext, getResString("lib_real_name_get_info_failed"));
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_real_name"));
    }

}
