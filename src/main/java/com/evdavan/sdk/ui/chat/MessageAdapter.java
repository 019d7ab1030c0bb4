/*
 * Adapts a list of chat messages to two row kinds, one for the signed-in account's own messages
 * and one for everyone else's, picked by comparing user ids. getView binds each row through
 * MessageItemView and, for image messages, swaps the text and routes taps on the content to the
 * listener. The adapter also listens to the list's scroll state, passing !flinging to every bind
 * and rebinding the visible rows when a fling ends. Rows report resend and delete taps to the
 * outer listener through onResendClicked and onMessageLongClicked.
 */
package com.evdavan.sdk.ui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.common.CommonHelper;

import java.util.List;

/**
 * The rows of a conversation: the account's own messages as TextMessageItem (with resend and
 * delete), the others' as SimpleMessageItem. An image message (type 2) shows a placeholder text
 * and opens the image on a tap. Head images load only while the list is not flinging.
 */
public class MessageAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    /**
     * Values returned by getItemViewType; they must stay below getViewTypeCount's 2, since
     * ListView uses them to index its recycled views.
     */
    private static final int TYPE_MINE = 0;
    private static final int TYPE_OTHER = 1;

    private final Context context;
    /**
     * The caller's list is kept by reference, so its changes show here after notifyDataSetChanged.
     */
    private final List<Message> messages;
    private Session session;
    private OnMessageClickListener listener;
    /**
     * True only while the list is in fling state; set by onScrollStateChanged.
     */
    private boolean flinging;

    public MessageAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    public void onResendClicked(Message message) {
        if (listener != null) {
            listener.onResendClick(message);
        }
    }

    public void onMessageLongClicked(Message message) {
        if (listener != null) {
            listener.onDeleteClick(message);
        }
    }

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
        // The position serves as the id, so ids shift when messages are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Account account = CorePlatform.getMainHandler().getAccount(context);
        // Looked up for every row; with no signed-in account every message counts as another's,
        // e.g. message user 7 with account user 7 gives TYPE_MINE.
        return account != null && messages.get(position).getUserId() == account.getUserId() ? TYPE_MINE : TYPE_OTHER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = messages.get(position);
        if (convertView == null) {
            // A recycled view is reused as is; ListView only hands back one built for the same
            // view type, so its class matches the message.
            convertView = getItemViewType(position) == TYPE_MINE ? new TextMessageItem(context) : new SimpleMessageItem(context);
        }
        ((MessageItemView) convertView).bindData(session, message, !flinging, this);
        // Type 2 messages get the image placeholder text and a tap handler on top of the normal
        // bind.
        if (message.getType() == 2) {
            OtherMessageItemView other = convertView instanceof OtherMessageItemView ? (OtherMessageItemView) convertView : null;
            MyMessageItemView mine = convertView instanceof MyMessageItemView ? (MyMessageItemView) convertView : null;
            // Picks the content parts of whichever row class was built for this position.
            View content = mine != null ? mine.contentLayout : other.contentLayout;
            (mine != null ? mine.contentView : other.contentView)
                    .setText(CommonHelper.getString(context, "lib_chat_image_message"));
            // A fresh listener on each bind replaces the earlier one, so a recycled row opens the
            // image of the message it now shows.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageClick(message);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        boolean wasFlinging = flinging;
        flinging = scrollState == SCROLL_STATE_FLING;
        // Only a change out of fling triggers the rebind; e.g. FLING to IDLE redraws the visible
        // rows with true passed to bindData, while IDLE to TOUCH_SCROLL does nothing.
        if (wasFlinging && !flinging) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnMessageClickListener {
        void onResendClick(Message message);

        void onDeleteClick(Message message);

        void onImageClick(Message message);
    }
}
