/*
 * Renders one message sent by the current user as a row. The constructor inflates the row layout
 * into this RelativeLayout and fills the @ViewMapping fields, and bindData then refills a recycled
 * row for each message. Resend taps and long presses are forwarded to the MessageAdapter passed to
 * bindData, and the message status decides which of the refresh and resend icons is visible.
 */
package com.evdavan.sdk.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.annotation.ViewMappingLimit;
import com.evdavan.sdk.api.ImageCacheManager;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.ViewInjector;

import java.text.SimpleDateFormat;
import java.util.Date;

@ViewMappingLimit
public class MyMessageItemView extends RelativeLayout implements MessageItemView
{

    @ViewMapping(type="id", str_ID="lib_user_nickname")
    protected TextView nicknameView;

    @ViewMapping(type="id", str_ID="lib_message_content")
    protected TextView contentView;

    @ViewMapping(type="id", str_ID="lib_message_linearlayout")
    protected LinearLayout contentLayout;

    @ViewMapping(type="id", str_ID="lib_message_time")
    protected TextView timeView;

    @ViewMapping(type="id", str_ID="lib_message_account_avatar")
    protected ImageView avatarView;

    @ViewMapping(type="id", str_ID="lib_message_refresh")
    protected ImageView refreshView;

    @ViewMapping(type="id", str_ID="lib_message_resend_image_view")
    protected ImageView resendView;

    /**
     * One formatter per row, to the minute, in the device's default time zone and locale.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    protected Context context;

    public MyMessageItemView(Context context)
    {
        super(context);
        this.context = context;
        initLayout();
    }

    /**
     * Called from the constructor; bindData relies on the fields it fills.
     */
    protected void initLayout()
    {
        View view = LayoutInflater.from(context).inflate(CommonHelper.getLayoutId(context, "lib_item_message_me_to_other"),
                this);
        ViewInjector.inject(this, view);
    }

    @Override
    public void bindData(Session session, final Message message, boolean lastItem,
                         final BaseAdapter adapter)
    {
        // nickname is only shown for sessions of type 2
        if (session != null && session.getSessionType() == 2)
        {
            nicknameView.setVisibility(View.VISIBLE);
            nicknameView.setText(message.getNickname());
        }
        else
        {
            nicknameView.setVisibility(View.GONE);
            nicknameView.setText("");
        }
        timeView.setText(dateFormat.format(new Date(message.getTime())));

        // lastItem is only passed through to the image loader.
        ImageCacheManager.getInstance(context).showHeadImage(avatarView, message.getAvatar(), lastItem);

        // Listeners are replaced on every bind, so a recycled row always reports its current
        // message. The adapter must be a MessageAdapter, or the cast fails on the first tap.
        resendView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((MessageAdapter) adapter).onResendClicked(message);
            }
        });
        contentLayout.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                ((MessageAdapter) adapter).onMessageLongClicked(message);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        // Only failed (1) shows the resend icon, and only sending (2) shows the refresh icon. New,
        // sent and unknown statuses hide both, which a recycled row needs so the icons of its
        // previous message do not remain.
        switch (message.getStatus())
        {
            case -1: // new
                hideStatusIcons();
                break;

            case 0: // sent
                hideStatusIcons();
                break;

            case 1: // failed
                refreshView.setVisibility(View.GONE);
                resendView.setVisibility(View.VISIBLE);
                break;

            case 2: // sending
                refreshView.setVisibility(View.VISIBLE);
                resendView.setVisibility(View.GONE);
                break;

            default:
                hideStatusIcons();
                break;
        }
    }

    private void hideStatusIcons()
    {
        refreshView.setVisibility(View.GONE);
        resendView.setVisibility(View.GONE);
    }
}
