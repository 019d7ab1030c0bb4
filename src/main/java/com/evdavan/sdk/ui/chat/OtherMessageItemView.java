/*
 * Renders one message received from another user as a row. The constructor inflates the row layout
 * into this view and fills the @ViewMapping fields, and bindData sets the nickname, time and
 * avatar for each message. Unlike the sender's row, it has no status icons and forwards no events
 * to the adapter.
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
public class OtherMessageItemView extends RelativeLayout implements MessageItemView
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

    /**
     * One formatter per row, to the minute, in the device's default time zone and locale.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	protected Context context;
	
	public OtherMessageItemView(Context context)
	{
		super(context);
		this.context = context;
		initLayout();
	}

	protected void initLayout()
	{
		View view = LayoutInflater.from(context).inflate(CommonHelper.getLayoutId(context, "lib_item_message_other_to_me"),
				this);
		ViewInjector.inject(this, view);
        // Runs after injection, since contentLayout is only set once the fields are filled;
        // bindData adds no listeners either.
        contentLayout.setOnClickListener(null);
	}

	@Override
	public void bindData(Session session, final Message message,
			boolean lastItem, final BaseAdapter adapter)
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
	}

}
