package com.evdavan.sdk.ui.chat;

import android.widget.BaseAdapter;

import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;

/**
 * A chat row that shows one message of a session.
 */
public interface MessageItemView {
    void bindData(Session session, Message message, boolean lastItem, BaseAdapter adapter);
}
