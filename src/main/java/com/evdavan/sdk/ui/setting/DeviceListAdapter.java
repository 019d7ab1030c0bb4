/*
 * Backs a list of logged-in devices: each row shows an icon chosen by device type, the device name
 * and a force-offline button. The row at position 0 gets a "your device" suffix and no button.
 * Tapping the button on any other row sends a forced-offline request for that device's id through
 * RequestExecutor. On success, OfflineSuccessCallback hides that row's button and shows its
 * offline status text.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.OnLineDevices;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;
    private Account account;
    private List<OnLineDevices> devices;

    public DeviceListAdapter(Context context, Account account, List<OnLineDevices> devices) {
        this.context = context;
        this.account = account;
        this.devices = devices;
    }

    public void setDevices(List<OnLineDevices> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never called for it.
        return null == devices ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; getView reads the list directly instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view is inflated and injected only when convertView is null,
        // and otherwise the holder is read back from the tag.
        final OnLineDevices device = devices.get(position);
        final DeviceViewHolder itemHolder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(
                    CommonHelper.getLayoutId(context, "lib_item_login_device_list"), null);
            itemHolder = new DeviceViewHolder();
            ViewInjector.inject(itemHolder, convertView);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (DeviceViewHolder) convertView.getTag();
        }

        // Set on every bind, so recycled rows also get the localized label.
        itemHolder.offlineButton.setText(CommonHelper.getString(context, "lib_force_offline"));
        // 设备类型：2 Android，1 iOS，4 PC
        if (device.getType() == 2) {
            itemHolder.deviceIcon.setBackgroundResource(CommonHelper.getDrawableId(context, "lib_manage_login_device_android"));
        } else if (device.getType() == 1) {
            itemHolder.deviceIcon.setBackgroundResource(CommonHelper.getDrawableId(context, "lib_manage_login_device_ios"));
        } else if (device.getType() == 4) {
            itemHolder.deviceIcon.setBackgroundResource(CommonHelper.getDrawableId(context, "lib_manage_login_device_pc"));
        }
        // The row at position 0 has no offline button. For example, an Android device at position
        // 0 reads "<name> <your device>", while a device of unknown type at position 3 reads
        // "<device>  <name>" and shows the button.
        if (position > 0) {
            if (device.getType() == 2) {
                itemHolder.descriptionText.setText(device.getName());
            } else if (device.getType() == 1) {
                itemHolder.descriptionText.setText(device.getName());
            } else if (device.getType() == 4) {
                itemHolder.descriptionText.setText(device.getName());
            } else {
                // Types other than 2, 1 and 4 get the "device" label and two spaces before the
                // name.
                itemHolder.descriptionText.setText(CommonHelper.getString(context, "lib_device_device") + "  " +device.getName());
            }
            // The listener is replaced on every bind, so a recycled button always targets the
            // device now shown in the row.
            itemHolder.offlineButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Analytics.getInstance().trackEvent(context, 1, "clickDeleteDeviceButton", CommonHelper.getUidMap(context));
                    offlineDevice(context, itemHolder.offlineButton,
                            itemHolder.offlineStatusText, device.getDeviceId());
                }
            });
            // Visibility is reset on every bind, because a recycled row may come from one whose
            // offline state was changed by the callback.
            itemHolder.offlineStatusText.setVisibility(View.INVISIBLE);
            itemHolder.offlineButton.setVisibility(View.VISIBLE);
        } else {
            if (device.getType() == 2) {
                itemHolder.descriptionText.setText(device.getName() + " "
                        + CommonHelper.getString(context, "lib_device_your_device"));
            } else if (device.getType() == 1) {
                itemHolder.descriptionText.setText(device.getName() + " "
                        + CommonHelper.getString(context, "lib_device_your_device"));
            } else if (device.getType() == 4) {
                itemHolder.descriptionText.setText(device.getName() + " "
                        + CommonHelper.getString(context, "lib_device_your_device"));
            } else {
                itemHolder.descriptionText.setText(CommonHelper.getString(context, "lib_device_device") + "  "
                        + device.getName() + " "
                        + CommonHelper.getString(context, "lib_device_your_device"));
            }
            itemHolder.offlineStatusText.setVisibility(View.INVISIBLE);
            itemHolder.offlineButton.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Builds a request with a loading message and an OfflineSuccessCallback bound to this row's
     * button and status text. When executed, it calls forceDeviceOffline with the adapter's
     * account and the given device id.
     */
    private void offlineDevice(Context context2, Button button, TextView statusText, final String deviceId) {
        NetworkRequest r = new NetworkRequest.Builder()
                .setLoadingMessage(CommonHelper.getString(context, "lib_device_offlining_device"))
                .setCallback(new OfflineSuccessCallback(context2, button, statusText))
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {

                    @Override
                    public NetworkResult onExecuteEvdavanNetworkInterface() {
                        ThemeApi api = new ThemeApi(context);
                        return api.forceDeviceOffline(account, deviceId);
                    }
                })
                .build();
        RequestExecutor.getInstance().execute(context2, r);
    }

    /**
     * Only onSuccess is overridden; failures get the behavior of EmptyCallback.
     */
    private class OfflineSuccessCallback extends RequestExecutor.EmptyCallback {

        private Context context;
        private Button offlineButton;
        private TextView statusText;

        private OfflineSuccessCallback(Context context, Button button, TextView statusText) {
            this.context = context;
            this.statusText = statusText;
            offlineButton = button;
        }

        @Override
        public void onSuccess(NetworkResult result) {
            super.onSuccess(result);
            ToastUtil.show(context, CommonHelper.getString(context, "lib_device_offline_device_success"));
            // Changes only the views captured when the request was made, not the adapter's data.
            statusText.setVisibility(View.VISIBLE);
            offlineButton.setVisibility(View.INVISIBLE);
            statusText.setText(CommonHelper.getString(context, "lib_device_has_offlined"));
        }
    }

    /**
     * ViewInjector fills these fields by resource id; getView keeps one holder per row view in its
     * tag.
     */
    private class DeviceViewHolder {
        @ViewMapping(str_ID="lib_login_device_image_view", type="id")
        private ImageView deviceIcon;
        @ViewMapping(str_ID="lib_login_device_description_text_view", type="id")
        private TextView descriptionText;
        @ViewMapping(str_ID="lib_force_device_to_off_line", type="id")
        private Button offlineButton;
        @ViewMapping(str_ID="lib_device_off_line_text_view", type="id")
        private TextView offlineStatusText;
    }
}
