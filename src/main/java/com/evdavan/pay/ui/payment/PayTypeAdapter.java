/*
 * Feeds a list of payment types to an adapter view, shows each as an icon, and highlights the
 * selected one. setPayTypes sorts the list by sort order and selects the first entry, and
 * selectPayType stores the position, redraws the rows and records an analytics event. Row views
 * are reused through a ViewHolder held in the view tag.
 */
package com.evdavan.pay.ui.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdavan.pay.bean.PayType;
import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.version.AnalyticsParams;
import com.evdavan.sdk.util.ResourceUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PayTypeAdapter extends BaseAdapter {

    private final Context context;

    private List<PayType> payTypes;

    /**
     * Index into payTypes; getView compares it with each row position to choose the highlighted
     * background.
     */
    private int selectedPosition = 0;

    public PayTypeAdapter(Context context) {
        this.context  = context;
    }

    public void setPayTypes(List<PayType> payTypes) {
        // Sorts the given list in place, so the caller's list is reordered too.
        Collections.sort(payTypes, new Comparator() {
            public int compare(Object object1, Object object2) {
                return compareByOrder((PayType) object1, (PayType) object2);
            }

            public int compareByOrder(PayType h1, PayType h2) {
                // Ascending order: sort orders 3 and 1 put the type with 1 first. Subtraction
                // works here while the difference stays within int range.
                return h1.getSortOrder() - h2.getSortOrder();
            }
        });
        this.payTypes = payTypes;
        if (getCount() > 0) {
            // Picking index 0 also sends an analytics event, the same as a tap would.
            selectPayType(0);
        }
    }

    public void selectPayType(int position) {
        selectedPosition = position;
        // Redraws every row so the old selection loses its highlight and the new one gets it.
        notifyDataSetChanged();

        PayType payType = (PayType) getItem(position);
        HashMap<String, String> params = AnalyticsParams.createParams();
        params.put("type", AnalyticsParams.getPayTypeName(payType.getType()));
        Analytics.getInstance().trackEvent(context, "clickTermOfPCPaymentButton", params);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return payTypes == null ? 0 : payTypes.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only when the list is empty or missing; within range it is the sorted item.
        return getCount() > 0 ? payTypes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view; the holder saves repeated
        // findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(context, "pay_item_pay_type"), parent, false);
            holder = new ViewHolder();
            holder.layout = (FrameLayout) convertView.findViewById(ResourceUtils.getViewId(context, "pay_type_layout"));
            holder.icon = (ImageView) convertView.findViewById(ResourceUtils.getViewId(context, "pay_type_icon"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The selected row gets a fixed background, and the others a drawable named as a selector.
        if (selectedPosition == position) {
            holder.layout.setBackgroundResource(ResourceUtils.getDrawableId(context, "pay_bg_item_pay_type_selected"));
        } else {
            holder.layout.setBackgroundResource(ResourceUtils.getDrawableId(context, "pay_bg_item_pay_type_selector"));
        }

        PayType payType = payTypes.get(position);
        holder.icon.setImageResource(getIconResId(payType.getType()));
        return convertView;
    }

    private static class ViewHolder {
        FrameLayout layout;
        ImageView icon;
    }

    private int getIconResId(int payType) {
        // Types without a case keep -1 as their resource id.
        int resId = -1;
        switch (payType) {

            case 1:
                resId = ResourceUtils.getDrawableId(context, "pay_order_evdavan_coins");
                break;

            case 6:
                resId = ResourceUtils.getDrawableId(context, "pay_order_alipay");
                break;

            case 8:
                resId = ResourceUtils.getDrawableId(context, "pay_order_iap");
                break;

            case 9:
                resId = ResourceUtils.getDrawableId(context, "pay_order_wechat");
                break;

            // Types 1022 and 6 use the same drawable.
            case 1022:
                resId = ResourceUtils.getDrawableId(context, "pay_order_alipay");
                break;

            default:
                break;

        }
        return resId;
    }


}
