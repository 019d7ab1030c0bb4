/*
 * Adapts a list of saved accounts to rows of the account chooser. The create-new entry becomes an
 * "other account" row; every other entry shows its icon, name, nickname and a delete control. The
 * adapter only reports which account's delete was tapped through OnDeleteClickListener, and
 * setAccounts swaps in a new list and redraws.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.AccountIconHelper;
import com.evdavan.sdk.util.ResourceUtils;

import java.util.List;

/**
 * Rows of the saved-account popup: platform icon, name, nick and a delete button. The last
 * entry (isCreateNew) is the "other account" row, which has no icon and cannot be deleted.
 */
public class AccountAdapter extends BaseAdapter {

    public interface OnDeleteClickListener {
        void onDelete(Account account);
    }

    private final Context mContext;
    /**
     * May be null, which getCount treats as an empty list.
     */
    private List<Account> mAccounts;
    private OnDeleteClickListener mDeleteListener;

    public AccountAdapter(Context context, List<Account> accounts) {
        mContext = context;
        mAccounts = accounts;
    }

    public void setOnDeleteListener(OnDeleteClickListener listener) {
        mDeleteListener = listener;
    }

    public void setAccounts(List<Account> accounts) {
        // The reference is replaced, not copied, before the redraw.
        mAccounts = accounts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAccounts == null ? 0 : mAccounts.size();
    }

    @Override
    public Account getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled between create-new and account entries, so each branch below sets the
        // visibility of every part it uses.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    ResourceUtils.getLayoutId(mContext, "lib_item_select_account"), parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(ResourceUtils.getViewId(mContext, "lib_platform_tip"));
        TextView name = (TextView) convertView.findViewById(ResourceUtils.getViewId(mContext, "lib_name"));
        TextView nick = (TextView) convertView.findViewById(ResourceUtils.getViewId(mContext, "lib_login_nickname"));
        View delete = convertView.findViewById(ResourceUtils.getViewId(mContext, "lib_delete_account"));
        final Account account = getItem(position);
        if (account.isCreateNew()) {
            // INVISIBLE keeps the icon's space so the name lines up with the account rows, while
            // GONE removes the nick line entirely.
            icon.setVisibility(View.INVISIBLE);
            nick.setVisibility(View.GONE);
            name.setText(ResourceUtils.getString(mContext, "lib_login_other_account"));
            delete.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(AccountIconHelper.getLoginIconId(mContext, account));
            CommonHelper.bindAccountName(name, nick, account);
            delete.setVisibility(View.VISIBLE);
            // A new listener on each bind makes a recycled row delete the account it now shows.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, tapping delete does nothing.
                    if (mDeleteListener != null) {
                        mDeleteListener.onDelete(account);
                    }
                }
            });
        }
        return convertView;
    }
}
