/*
 * Backs the country-code popup list: each row inflates lib_item_country_code and shows a
 * CountryCode's country and its code with a leading "+", so a code of 86 reads "+86". The list is
 * held as given and replaced through setCountryCodes, which refreshes the view.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.util.ResourceUtils;

import java.util.ArrayList;

/**
 * Rows of the country-code popup: the country and its dialing code.
 */
public class CountryCodeAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<CountryCode> mCountryCodes;

    public CountryCodeAdapter(Context context, ArrayList<CountryCode> countryCodes) {
        mContext = context;
        mCountryCodes = countryCodes;
    }

    public void setCountryCodes(ArrayList<CountryCode> countryCodes) {
        mCountryCodes = countryCodes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is only reached for positions below the list
        // size.
        return mCountryCodes == null ? 0 : mCountryCodes.size();
    }

    @Override
    public CountryCode getItem(int position) {
        return mCountryCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a new list is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. Inflation passes the parent for layout params but does not
        // attach the row, as an adapter must.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    ResourceUtils.getLayoutId(mContext, "lib_item_country_code"), parent, false);
        }
        TextView country = (TextView) convertView.findViewById(ResourceUtils.getViewId(mContext, "lib_country_name"));
        TextView code = (TextView) convertView.findViewById(ResourceUtils.getViewId(mContext, "lib_country_code"));
        CountryCode item = getItem(position);
        country.setText(item.getCountry());
        code.setText("+" + item.getCode());
        return convertView;
    }
}
