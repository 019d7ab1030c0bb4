/*
 * A sent text message row: MyMessageItemView binds the shared parts, then the text is shown and a
 * long press on the bubble is forwarded to the owning MessageAdapter.
 */
package com.evdavan.sdk.ui.chat;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;

public class TextMessageItem extends MyMessageItemView {
    public TextMessageItem(Context context) {
        super(context);
    }

    @Override
    public void bindData(final Session session, final Message message, boolean displayDate, final BaseAdapter adapter) {
        super.bindData(session, message, displayDate, adapter);

        contentView.setText(message.getContent());

        // Each bind replaces the listener, so a recycled row reports the message it now shows, and
        // the cast requires the adapter to be a MessageAdapter.
        contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((MessageAdapter) adapter).onMessageLongClicked(message);
                // Returning false leaves the long press unconsumed, so other long-click handling
                // can still run.
                return false;
            }
        });
    }
}
