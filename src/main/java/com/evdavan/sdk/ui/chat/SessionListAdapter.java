/*
 * Renders chat sessions as list rows: the adapter keeps its own copy of the session list, inflates
 * a row layout once per recycled view and, on each getView call, binds the name, colors, avatar,
 * bold state, date and a preview of the last message. Rows are styled by session kind, with system
 * sessions, game-sale sessions and plain chats each taking their own branch. A scroll-idle flag is
 * passed to every avatar image view, and switching it back to true rebinds the visible rows. The
 * constructor fills the copy without notifying, while updateSessions replaces the data and
 * refreshes the list.
 */
package com.evdavan.sdk.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseMessage;
import com.evdavan.sdk.bean.BaseSession;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemMessage;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.view.CustomAsyncImageView;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.ViewInjector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The adapter's own ArrayList, so clearing the caller's list does not empty the rows until
     * updateSessions runs again.
     */
    private List<BaseSession> sessions = new ArrayList<>();
    /**
     * One formatter shared by every row, giving minute precision for the last message time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Handed to each avatar's setUrl; it stays true until the list reports a fling or touch
     * scroll.
     */
    private boolean scrollIdle = true;

    public SessionListAdapter(Context context, List<BaseSession> sessions) {
        this.context = context;
        replaceSessions(sessions);
    }

    /**
     * Swaps in the new data and asks the list to rebind every visible row.
     */
    public void updateSessions(List<BaseSession> sessions) {
        replaceSessions(sessions);
        this.notifyDataSetChanged();
    }

    /**
     * Copies element references into this adapter's list, so the session objects themselves stay
     * shared with the caller.
     */
    private void replaceSessions(List<BaseSession> sessions) {
        this.sessions.clear();
        this.sessions.addAll(sessions);
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    public BaseSession getSession(int position) {
        return sessions.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getSession(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a session when the order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent means the root layout params from the row XML are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(CommonHelper.getLayoutId(context, "lib_item_session_list"), null);
            ViewHolder holder = new ViewHolder();
            // ViewInjector fills the holder fields from their @ViewMapping names, and the holder
            // rides in the tag so recycled rows skip the lookups.
            ViewInjector.inject(holder, convertView);
            convertView.setTag(holder);
        }

        BaseSession session = sessions.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Resets state a recycled row may carry, because the official tag and the bold content are
        // only turned on in some branches below.
        holder.officialTag.setVisibility(View.GONE);
        holder.contentText.getPaint().setFakeBoldText(false);
        // System sessions and game-sale sessions share this branch, and plain chats take the else.
        if (session.isSystemSession() || session.isGameSale()) {
            String userName = null;
            // Both colors are set on every branch below.
            int textColor = 0;
            int messageColor = 0;
            if (session.isSystemSession()) {
                userName = ((SystemSession) session).getSessionTitle();
                // session types 1 and 2 are shown as official sessions
                if (session.getSessionType() == 1 ||
                        session.getSessionType() == 2) {
                    holder.avatar.setImageResource(ResourceUtils.getDrawableId(context, "lib_account_avatar_system"));
                    holder.officialTag.setVisibility(View.VISIBLE);

                    textColor = CommonHelper.getColor(context, "lib_message_author_offical");
                    messageColor = CommonHelper.getColor(context, "lib_text_blue");
                } else {
                    textColor = CommonHelper.getColor(context, "lib_text_black");
                    messageColor = CommonHelper.getColor(context, "lib_message_content");
                }
            } else {
                // A game-sale session that is not a system session is cast to Session here.
                userName = ((Session) session).getToUserName();
                textColor = CommonHelper.getColor(context, "lib_text_black");
                messageColor = CommonHelper.getColor(context, "lib_message_content");
            }
            holder.authorText.setText(userName);
            holder.authorText.setTextColor(textColor);
            holder.contentText.setTextColor(messageColor);
            // Clears any pin marker left on a recycled row from a pinned chat.
            holder.authorText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // Only the content keeps this bold, because the author's bold flag is set again from
            // isHasNewMessage further down.
            if (session.isGameSale()) {
                holder.authorText.getPaint().setFakeBoldText(true);
                holder.contentText.getPaint().setFakeBoldText(true);
            }
        } else {
            Session chatSession = (Session) session;
            // Chats of type 2 show their subject instead of the other user's name.
            if(chatSession.getSessionType() == 2){
                holder.authorText.setText(chatSession.getSubject());
            }else{
                holder.authorText.setText(chatSession.getToUserName());
            }
            holder.authorText.setTextColor(Color.parseColor("#242424"));
            holder.contentText.setTextColor(Color.parseColor("#999999"));
            // Pinned chats get a marker drawable at the right end of the name, and other chats
            // clear it.
            if (chatSession.isTop()) {
                holder.authorText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.getResources().getDrawable(CommonHelper.getDrawableId(context, "lib_background_is_top")), null);
            } else {
                holder.authorText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
        // Runs for every session kind and passes the head URL with the current scroll-idle flag,
        // after any fixed avatar resource was set above.
        holder.avatar.setUrl(session.getToUserHead(), scrollIdle);
        TextPaint tp = holder.authorText.getPaint();
        // Any new message makes the name bold, and otherwise the flag is cleared for a recycled
        // row.
        if (session.isHasNewMessage()) {
            tp.setFakeBoldText(true);
        } else {
            tp.setFakeBoldText(false);
        }
        BaseMessage message = session.getLastMessage();
        if (message != null) {
            // Message time is used as epoch milliseconds, as Date.setTime expects.
            Date date = new Date();
            date.setTime(message.getTime());
            holder.dateText.setText(dateFormat.format(date));
            // The cast relies on system sessions holding SystemMessage last messages and on all
            // other sessions holding Message ones.
            if (session.isSystemSession()) {
                holder.contentText.setText(((SystemMessage) message).getContent());
            } else {
                Message msg = (Message) message;
                switch (msg.getType()) {
                    // Type 2 messages show a localized image label instead of their content.
                    case 2:
                        holder.contentText.setText(CommonHelper.getString(context, "lib_image"));
                        break;

                    default:
                        holder.contentText.setText(message.getContent());
                        break;
                }
            }
        } else {
            // Clears the date so a recycled row does not show an old one.
            holder.dateText.setText("");
            holder.contentText.setText("暂无对话");
        }
        return convertView;
    }

    /**
     * Only the switch to idle rebinds the rows, so avatars that were bound during a scroll get
     * setUrl again with idle set.
     */
    public void setScrollIdle(boolean idle) {
        this.scrollIdle = idle;
        if (this.scrollIdle) {
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's views, each looked up by the resource id name given in its annotation.
     */
    private static class ViewHolder {
        @ViewMapping(str_ID = "lib_message_head", type = "id")
        private CustomAsyncImageView avatar;
        @ViewMapping(str_ID = "lib_message_author", type = "id")
        private TextView authorText;
        @ViewMapping(str_ID = "lib_message_date", type = "id")
        private TextView dateText;
        @ViewMapping(str_ID = "lib_message_content", type = "id")
        private TextView contentText;
        @ViewMapping(str_ID = "lib_isOfficialTagTextView", type = "id")
        private TextView officialTag;
    }
}
