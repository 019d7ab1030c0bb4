/*
 * Reads uid from the arguments and shows it. The send button opens ChatFragment with comeFrom 1
 * and the uid as both recipient id and name.
 */
package com.evdavan.sdk.ui.theme;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.chat.ChatFragment;

/**
 * A forum user's page (arguments uid, friendSource): names the user and opens a chat with them.
 */
public class FriendFragment extends BaseFragment {
    /**
     * Zero when the arguments lack uid, since getLong defaults to 0; the page then shows, and
     * chats with, 0.
     */
    private long uid;

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            uid = getArguments().getLong("uid");
        }
    }

    @Override
    protected View onInitView(View rootView) {
        mTitleLayout.setTitle(getResString("lib_friend_title"));
        // Inflated against mContentView without attaching, so the content area's layout params
        // apply to the returned view.
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_friend"), mContentView, false);
        TextView uidView = (TextView) view.findViewById(getResViewId("lib_friend_uid"));
        uidView.setText(String.valueOf(uid));
        view.findViewById(getResViewId("lib_friend_send_message")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("comeFrom", 1);
                bundle.putString("toUserId", String.valueOf(uid));
                // No name is looked up, so the chat labels the user by the uid string.
                bundle.putString("toUserName", String.valueOf(uid));
                switchFragment(ChatFragment.class, bundle);
            }
        });
        return view;
    }
}
