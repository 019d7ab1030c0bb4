/*
 * A received-message row that lets OtherMessageItemView bind the shared parts and then shows the
 * message content as plain text.
 */
package com.evdavan.sdk.ui.chat;

import android.content.Context;
import android.widget.BaseAdapter;

import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;

public class SimpleMessageItem extends OtherMessageItemView {

    public SimpleMessageItem(Context context) {
        super(context);
    }

    @Override
    public void bindData(Session session, Message message, boolean displayDate, BaseAdapter adapter) {
        super.bindData(session, message, displayDate, adapter);
        contentView.setText(message.getContent());
    }
}
