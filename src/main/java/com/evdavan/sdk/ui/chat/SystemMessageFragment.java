/*
 * Shows the stored messages of one system session in a list, each with its formatted time and
 * content. onInitData reads the session from the arguments; onInitView then titles the page, loads
 * the messages from ChatDbManager for the current account and clears the session's new-message
 * flag before wiring the adapter. The messages are read once, while the view is built.
 */
package com.evdavan.sdk.ui.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.db.ChatDbManager;
import com.evdavan.sdk.ui.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The messages of one system session (argument "session"), as stored by the sync; opening the
 * page marks them read.
 */
public class SystemMessageFragment extends BaseFragment {
    /**
     * Stays null when there are no arguments; the page then shows an empty title and no messages.
     */
    private SystemSession session;
    private final List<SystemMessage> messages = new ArrayList<SystemMessage>();
    /**
     * Formats with the default locale and time zone; used only from getView on the main thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            session = getArguments().getParcelable("session");
        }
    }

    @Override
    protected View onInitView(View rootView) {
        mTitleLayout.setTitle(session != null ? session.getSessionTitle() : "");
        // Inflated against mContentView with attachToRoot false, so the parent's layout params
        // apply but the view is returned unattached.
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_system_message"), mContentView, false);
        ListView listView = (ListView) view.findViewById(getResViewId("lib_system_message_list"));
        TextView emptyView = (TextView) view.findViewById(getResViewId("lib_system_message_empty"));
        Account account = mCorePlatform.getAccount(mContext);
        // Without a signed-in account or a session nothing is read and the new-message flag is
        // left as it was.
        if (account != null && session != null) {
            List<SystemMessage> stored = ChatDbManager.getInstance(mContext).getSystemMessages(account, session);
            if (stored != null) {
                messages.addAll(stored);
            }
            // Marked read as soon as the page opens, whether or not any message was stored.
            ChatDbManager.getInstance(mContext).setSystemMessagesHasNew(account, session, false);
        }
        // ListView shows emptyView whenever the adapter's count is 0.
        listView.setEmptyView(emptyView);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public Object getItem(int position) {
                return messages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflated with the ListView as parent and not attached, so the row keeps its
                    // layout params.
                    convertView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_item_system_message"), parent, false);
                }
                // getTime is used as milliseconds since the epoch, as the Date constructor
                // expects.
                SystemMessage message = messages.get(position);
                ((TextView) convertView.findViewById(getResViewId("lib_system_message_time")))
                        .setText(dateFormat.format(new Date(message.getTime())));
                ((TextView) convertView.findViewById(getResViewId("lib_system_message_content")))
                        .setText(message.getContent());
                return convertView;
            }
        });
        return view;
    }
}
