/*
 * Shows the current account's online devices and refreshes them from the server. onInitData takes
 * the account from the core platform and a starting list from the arguments under "onLineDevice".
 * onInitView injects the layout, fills the count label and adapter from that list, then starts a
 * fetch. On success the fetched list replaces the field, the label is rebuilt and the adapter gets
 * the new list, so the screen shows the passed-in devices first and then the server's.
 */
package com.evdavan.sdk.ui.setting;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.OnLineDevices;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

public class DeviceManageFragment extends BaseFragment {

    /**
     * Holds "prefix + count + suffix", built from two string resources around the device count.
     */
    @ViewMapping(str_ID = "lib_login_device_account_textview")
    private TextView accountTextView;

    @ViewMapping(str_ID = "lib_login_device_manage_list_view")
    private ListView deviceListView;

    private Account account;
    /**
     * Starts as the argument list and is replaced by the fetched list on success; both setupViews
     * and the callback read its size.
     */
    private List<OnLineDevices> onlineDevices;
    private DeviceListAdapter adapter;

    @Override
    protected void onInitData() {
        super.onInitData();
        account = mCorePlatform.getAccount(mContext);
        // setupViews reads onlineDevices.size() without a null check, so arguments carrying this
        // list are a precondition.
        if (getArguments() != null) {
            onlineDevices = getArguments().getParcelableArrayList("onLineDevice");
        }
    }

    @Override
    protected View onInitView(View rootView) {
        View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_login_device_manage", "layout"), null);
        // setupViews uses the @ViewMapping fields, so it runs only after inject has bound them to
        // this view.
        ViewInjector.inject(this, view);

        setupViews();
        // Runs after setupViews because the success callback calls adapter.setDevices, and the
        // adapter is created there.
        loadOnlineDevices(account);

        return view;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Passes true whatever the argument is, so the title bar is always shown.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("SettingFragment_Login_Device_Manage"));
    }

    private void setupViews() {
        // With 3 devices the label reads the lib_device_online_1 text, then "3", then the
        // lib_device_online_2 text.
        accountTextView.setText(CommonHelper.getString(mContext, "lib_device_online_1")
                + onlineDevices.size() + CommonHelper.getString(mContext, "lib_device_online_2"));

        adapter = new DeviceListAdapter(mContext, account, onlineDevices);
        deviceListView.setAdapter(adapter);
    }

    private void loadOnlineDevices(final Account account) {
        final NetworkRequest request = new NetworkRequest.Builder().setCallback(new RequestExecutor.EmptyCallback() {

            @Override
            public void onSuccess(NetworkResult result) {
                super.onSuccess(result);
                // The result data is cast to a list of OnLineDevices and replaces the list taken
                // from the arguments.
                onlineDevices = (ArrayList<OnLineDevices>) result.getData();

                accountTextView.setText(CommonHelper.getString(mContext, "lib_device_online_1")
                        + onlineDevices.size() + CommonHelper.getString(mContext, "lib_device_online_2"));

                adapter.setDevices(onlineDevices);
            }

        }).setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult onExecuteEvdavanNetworkInterface() {
                // Runs the API call with the account passed in, which is the account loaded in
                // onInitData.
                return new ThemeApi(mContext).getOnlineDevices(account);
            }
        }).build();
        RequestExecutor.getInstance().execute(mContext, request);
    }

}
