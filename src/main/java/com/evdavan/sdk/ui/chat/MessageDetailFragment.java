/*
 * Shows one chat conversation, either for a Session passed in the arguments or for a target user
 * id whose session is looked up on the server. A two-thread scheduler posts a fetch to uiHandler
 * every 3 seconds. Each fetched page is written to ChatDbManager in the background, and only
 * messages not already shown are appended to messages. displayMessages, the adapter's list, is
 * rebuilt from messages plus the database's failed messages. Sends go through sendMessageToServer,
 * whose callback moves a message through sending, sent or failed and appends it with
 * appendMessage, while uiHandler also resizes the list when the soft keyboard changes the layout
 * size.
 */
package com.evdavan.sdk.ui.chat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.db.ChatDbManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.theme.PhotoPreviewFragment;
import com.evdavan.sdk.ui.view.ChatListView;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MessageDetailFragment extends BaseFragment implements ResizeLayout.OnResizeListener
{
    private static final String TAG = MessageDetailFragment.class.getSimpleName();

    // UI
    @ViewMapping(type="id", str_ID="lib_message_listview")
    private ChatListView listView;
    @ViewMapping(type="id", str_ID="lib_no_content_layout")
    private View emptyView;
    @ViewMapping(type="id", str_ID="lib_message_send")
    private Button sendButton;
    @ViewMapping(type="id", str_ID="lib_reply_edit")
    private EditTextWithClearButton replyEdit;

    /**
     * Created in onInitData over displayMessages, and set on the list again by each appendMessage.
     */
    private MessageAdapter adapter;

    // variables for data.
    private Session session;
    /**
     * Messages loaded from the database or the server, plus those sent here, oldest first. loadMoreMessages reads index
     * 0 as the cursor for older pages.
     */
    private List<Message> messages = new ArrayList<Message>();
    /**
     * The adapter's backing list. refreshMessages rebuilds it as messages followed by the messages
     * whose sending failed, so those entries always sit after the loaded ones.
     */
    private List<Message> displayMessages = new ArrayList<Message>();

    /**
     * Starts true and is only cleared by loadMoreMessages when the database returns no older page;
     * finishLoading passes it to the list view.
     */
    private boolean hasMore = true;

    /**
     * Holds a message id, not a time: saveMessages sets it to the id of the newest fetched message
     * from another user, and onDestroy stores it for the session when positive.
     */
    private long lastReceivedTime;

    // 0 means from session; otherwise from a target user id
    private int comeFrom = 0;

    private String toUserId;
    private String toUserName;

    // 是否第一次加载数据
    private boolean firstLoad = true;

    /**
     * Runs the polling task from onInitRequest. The task only posts to uiHandler, so each fetch
     * starts on the handler's thread; shutdownNow in onDestroy ends the polling.
     */
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);

    // 是否正在看最底端
    private boolean atBottom = false;

    @Override
    protected void onInitData()
    {
        if (getArguments() != null)
        {
            // comeFrom 0 reads a Session parcelable; any other value reads the target user's id
            // and name and leaves session null until a fetch or a first successful send supplies
            // one.
            comeFrom = getArguments().getInt("comeFrom");

            if (comeFrom == 0)
            {
                session = getArguments().getParcelable("session");
            }
            else
            {
                toUserId = getArguments().getString("toUserId");
                toUserName = getArguments().getString("toUserName");
            }
        }
        this.setIsSameLayoutBetweenLandAndPort(false);

        adapter = new MessageAdapter(mContext, displayMessages) {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {
                // Calls super first, then counts one row short of the end as the bottom: with 50
                // rows, first 40 and 9 visible, 40 + 9 = 49 >= 49, so atBottom is true.
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                // 当看到最后一项时，atBottom为true
                atBottom = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
            }
        };
    }

    @Override
    protected void onInitTitle(boolean isFirst)
    {
        // Always passes true to the base, whatever isFirst is, and routes the title's return
        // button through onBackPressed so the draft is saved.
        super.onInitTitle(true);

        this.mTitleLayout.setReturnListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        updateTitle();
    }

    private void updateTitle()
    {
        // Prefers the session's peer name. Without a session it uses toUserName when non-empty,
        // and otherwise leaves the title as it was; appendMessage calls this again, so a session
        // created by the first send updates the title.
        if (session != null)
        {
            mTitleLayout.setTitle(session.getToUserName());
        }
        else
        {
            if (!TextUtils.isEmpty(toUserName))
            {
                mTitleLayout.setTitle(toUserName);
            }
        }
    }

    @Override
    protected View onInitView(View view)
    {
        // Registers for resize events on the base view; the passed-in view is ignored and replaced
        // by the inflated layout.
        mFragmentBaseView.setOnResizeListener(this);
        view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_message_list_no_voice"), null);
        // Fills the @ViewMapping fields that initViews uses, so it must run before initViews.
        ViewInjector.inject(this, view);

        initViews();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Clearing uiHandler here discards everything still queued on it: pending resize heights,
        // posted polling fetches and a delayed goBack from retryOrExit.
        uiHandler.removeCallbacks(null);
        uiHandler.removeCallbacksAndMessages(null);

    }

    @Override
    public void onBackPressed()
    {
        final String content = replyEdit.getText().toString().trim();

        // The trimmed text is saved even when empty, which replaces an earlier draft; without a
        // session nothing is saved.
        if (session != null)
        {
            PreferenceManager.getInstance().getMessageStore().saveDraft(mContext, session.getSessionId(), content);
        }

        goBack();
    }

    @Override
    protected void onInitRequest()
    {
        super.onInitRequest();

        // First run after 10 ms, then every 3000 ms. Only the first post passes true, which sets a
        // loading message on the request, and later polls run silently; firstLoad is read and
        // written only inside the posted runnable.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run()
            {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // 根据session id 获取消息列表
                        fetchMessages(firstLoad);
                        if (firstLoad)
                        {
                            firstLoad = false;
                        }
                    }
                });
            }
        }, 10, 3000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Written after super.onDestroy; 0, meaning no message from another user was seen, is
        // never stored.
        if (session != null && lastReceivedTime > 0)
        {
            PreferenceManager.getInstance().getMessageStore().saveLastMessageId(mContext, session.getSessionId(), lastReceivedTime);
        }

        // Cancels the periodic task; a fetch runnable already posted to uiHandler can still run.
        scheduler.shutdownNow();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void initViews()
    {
        replyEdit.setHint(getResString("lib_reply_subject"));
        // Pull-to-refresh is off and onRefresh is empty; only the more() callback is used, and it
        // loads older pages from the database.
        listView.setRefreshEnable(false);
        // Resend and delete act only on failed messages (status 1), as checked in resendIfNeeded
        // and confirmDeleteMessage; an image tap opens PhotoPreviewFragment with the message.
        adapter.setOnMessageClickListener(new MessageAdapter.OnMessageClickListener()
        {
            @Override
            public void onResendClick(Message message)
            {
                resendIfNeeded(message);
            }

            @Override
            public void onDeleteClick(Message message)
            {
                confirmDeleteMessage(message);
            }

            @Override
            public void onImageClick(Message message)
            {
                if (message != null)
                {
                    Bundle args = new Bundle();
                    args.putParcelable("imageMessage", message);
                    switchFragment(PhotoPreviewFragment.class, args);
                }
            }
        });

        listView.setAdapter(adapter);
        // The adapter is the scroll listener, which is how its onScroll override from onInitData
        // keeps atBottom current.
        listView.setOnScrollListener(adapter);
        listView.setTipsText(getResString("lib_evdavan_refresh_tips"));
        listView.setHasMore(hasMore);
        // displayMessages is still empty here; later scroll positions come from finishLoading and
        // appendMessage.
        listView.setSelection(displayMessages.size());
        listView.setOnRefreshListener(new ChatListView.RefreshListener() {
            @Override
            public void onRefresh()
            {

            }

            @Override
            public void more()
            {
                loadMoreMessages();
            }
        });
        // Any scroll of the list hides the soft keyboard.
        listView.setScrollListener(new ChatListView.IScrollListener() {
            @Override
            public void onScroll()
            {
                hiddenInputKeyboard();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });

        // Runs after the listeners are set; the list is empty at this point, so the empty view
        // shows until the first fetch's onStart hides it.
        restoreDraft();

        updateEmptyView();
    }

    private void sendMessage()
    {
        final Account account = mCorePlatform.getAccount(mContext);
        final String content = replyEdit.getText().toString().trim();

        // Empty text after trimming, or text over 1000 characters, only shows a toast and leaves
        // the field as it is; 1001 characters hits the length limit.
        if (TextUtils.isEmpty(content))
        {
            ToastUtil.show(mContext, getResString("MessageDetailFragment_2"));
        }
        else if (content.length() > 1000)
        {
            ToastUtil.show(mContext, getResString("MessageDetailFragment_length_limit"));
        }
        else
        {
            // Without an account nothing happens and the text stays. Otherwise the field is
            // cleared before the request, so after a failed send the text survives only in the
            // failed message's row.
            if (account != null)
            {
                replyEdit.setText("");
                final Message message = createOutgoingMessage(account);
                message.setContent(content);
                sendMessageToServer(mCorePlatform.getAccount(mContext), message);
            }
        }
    }

    private void confirmDeleteMessage(final Message message)
    {
        if (message == null)
            return;
        if (message.getStatus() != 1)
            return;

        // On confirm the message leaves displayMessages and the database. finishLoading(false, 0)
        // updates the has-more state and the empty view without moving the list, then the adapter
        // redraws.
        showConfirmDialog(getResString("MessageDetailFragment_1"), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                displayMessages.remove(message);
                ChatDbManager.getInstance(mContext).deleteMessage(mCorePlatform.getAccount(mContext), message);
                finishLoading(false, 0);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void resendIfNeeded(Message message)
    {
        if (message == null)
        {
            return;
        }
        if (message.getStatus() != 1)
        {
            return;
        }
        // Without a network the tap is ignored, and the failed marker stays.
        if (!NetworkUtil.getInstance(mContext).isNetworkAvailable())
        {
            return;
        }
        final Account account = mCorePlatform.getAccount(mContext);
        if (account != null)
        {
            // Only type 0 messages are resent. The same Message object is reused, so it keeps its
            // negative temporary id, and applyServerResult deletes the local record saved under
            // that id.
            if (message.getType() == 0)
            {
                sendMessageToServer(account, message);
            }
        }
    }

    private Message createOutgoingMessage(Account account)
    {
        Message message = new Message();
        // Without a session the message has no session id; applyServerResult fills it after the
        // first successful send.
        if (session != null)
        {
            message.setSessionId(session.getSessionId());
        }

        // negative temporary id until the server assigns one
        message.setMessageId(-System.currentTimeMillis());
        message.setNickname(account.getNick());
        message.setUserId(account.getUserId());
        message.setAvatar(account.getAvatar());

        // -1 marks a message not yet handed to the request; SendMessageCallback.onStart moves it
        // to 2.
        message.setStatus(-1);
        message.setTime(System.currentTimeMillis());

        return message;
    }

    private void loadMoreMessages()
    {
        // The oldest loaded message's id is the cursor. It is 0 when nothing is loaded, the same
        // value refreshMessages uses for the newest page.
        long messageId = 0;
        if (!messages.isEmpty())
        {
            messageId = messages.get(0).getMessageId();
        }
        List<Message> list = ChatDbManager.getInstance(mContext).getMessages(mCorePlatform.getAccount(mContext), session, messageId);
        // An empty page clears hasMore and shows the toast once; later empty pages do nothing,
        // since hasMore never becomes true again.
        if (list == null || list.isEmpty())
        {
            if (hasMore)
            {
                hasMore = false;
                ToastUtil.show(mContext, getResString("MessageDetailFragment_no_more_message"));
                finishLoading(false, 0);
            }
        }
        else
        {
            // The older page is prepended and the list is positioned on the page's last row, so
            // the message that was on top sits just below it: a 20-row page gives position 19. A
            // one-row page gives 0, which finishLoading treats as no repositioning.
            int position = list.size() - 1;
            messages.addAll(0, list);
            refreshMessages(false, true, false, position);
        }
    }

    private void restoreDraft()
    {
        if (session != null)
        {
            String draft = PreferenceManager.getInstance().getMessageStore().getDraft(mContext, session.getSessionId());
            // An empty stored draft leaves the field untouched.
            if (!TextUtils.isEmpty(draft))
            {
                replyEdit.setText(draft);
            }
        }
    }

    private void refreshMessages(boolean refreshMessageList, boolean refreshUI, boolean clearEdit, int position)
    {
        final Account account = mCorePlatform.getAccount(mContext);
        // Returns before touching any list when there is no account or session, so a conversation
        // opened by user id shows nothing here until a fetch sets session.
        if (account == null || session == null)
        {
            return;
        }

        // displayMessages is rebuilt from scratch each time: messages first, then the failed
        // messages from the database. With refreshMessageList the adapter also gets the session,
        // and messages is reloaded from the newest database page (cursor 0).
        displayMessages.clear();

        if (refreshMessageList)
        {
            bindAdapter();

            messages.clear();

            List<Message> messageList = ChatDbManager.getInstance(mContext).getMessages(account, session, 0);
            if (messageList != null)
            {
                messages.addAll(messageList);
            }
        }

        displayMessages.addAll(messages);

        List<Message> failMessage = ChatDbManager.getInstance(mContext).queryFailedMessages(account, session);
        if (failMessage != null)
        {
            displayMessages.addAll(failMessage);
        }
        // With refreshUI false only the rows redraw; finishLoading is skipped, so the scroll
        // position and the empty view stay as they were.
        adapter.notifyDataSetChanged();
        if (refreshUI)
        {
            finishLoading(clearEdit, position);
        }
    }

    private void bindAdapter()
    {
        if (session != null)
        {
            adapter.setSession(session);
        }
    }

    private void finishLoading(boolean clearEdit, int position)
    {
        listView.setHasMore(hasMore);

        // clearEdit true ends a refresh and scrolls to the last row. False ends a load-more and
        // moves to position only when it is non-zero; both paths update the empty view.
        if (clearEdit)
        {
            listView.onRefreshComplete();
            listView.setSelection(displayMessages.size());
        }
        else
        {
            listView.onGetMoreComplete();
            if (position != 0)
            {
                listView.setSelection(position);
            }
        }

        updateEmptyView();
    }

    private void updateEmptyView()
    {
        if (displayMessages == null || displayMessages.isEmpty())
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the empty view's space in the layout.
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    private void appendMessage(final Message message)
    {
        // The check prevents a second row, because the send callback calls this on start and again
        // on success or failure for the same message.
        if (!displayMessages.contains(message))
        {
            displayMessages.add(message);
        }
        bindAdapter();
        // Setting the adapter again and selecting past the last row scrolls to the end on every
        // status change, even if the user had scrolled up.
        listView.setAdapter(adapter);
        listView.setSelection(displayMessages.size());
        updateEmptyView();
        updateTitle();
    }

    @Override
    public void onResize(final int w, final int h, final int oldW, final int oldH)
    {
        // A change along one axis with the other unchanged is treated as the keyboard: shrinking
        // sends what 0 with the lost pixels, and growing sends what 1 with 0. If neither size
        // changed, both branches send what 1; if both changed, nothing is sent.
        if (w == oldW)
        {
            android.os.Message message = new android.os.Message();
            if (h < oldH)
            {
                message.what = 0;
                message.arg1 = (oldH - h);
            }
            else
            {
                message.what = 1;
                message.arg1 = 0;
            }
            uiHandler.sendMessage(message);
        }
        if (h == oldH)
        {
            android.os.Message message = new android.os.Message();
            if (w < oldW)
            {
                message.what = 0;
                message.arg1 = (oldW - w);
            }
            else
            {
                message.what = 1;
                message.arg1 = 0;
            }
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Created with the fragment on the constructing thread's looper. It also runs the polling
     * posts and the delayed goBack.
     */
    private Handler uiHandler = new Handler()
    {

        @Override
        public void handleMessage(android.os.Message msg)
        {
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            switch (msg.what)
            {
                case 0: // input keyboard is showing up.
                    // The height comes from the full screen height, not the parent's size: a
                    // 1920-pixel screen that loses 800 pixels to the keyboard gives a 1120-pixel
                    // list, and on hide it returns to 1920.
                    layoutParams.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
                    listView.setLayoutParams(layoutParams);
                    // Keeps the newest message in view above the keyboard.
                    listView.setSelection(displayMessages.size());
                    break;

                case 1: // input keyboard is hidden.
                    layoutParams.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
                    listView.setLayoutParams(layoutParams);
                    break;
            }
        }
    };

    private void fetchMessages(boolean showLoading)
    {
        final Account account = mCorePlatform.getAccount(mContext);
        if (account != null)
        {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();

            if (showLoading)
                builder.setLoadingMessage(getResString("MessageDetailFragment_3"));

            NetworkRequest request = builder
                    .setCallback(new FetchMessagesCallback(account))
                    .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                        @Override
                        public NetworkResult onExecuteEvdavanNetworkInterface()
                        {
                            // With comeFrom non-zero, the session for toUserId is looked up on
                            // every poll, and a lookup whose code is not 0 is returned as is, so
                            // the callback sees that failure.
                            ThemeApi api = new ThemeApi(mContext);
                            NetworkResult result = null;
                            if (comeFrom != 0)
                            {
                                result = api.querySession(account, toUserId);
                                if (result.getCode() != 0)
                                {
                                    return result;
                                }

                                // session is replaced by the lookup's data;
                                // FetchMessagesCallback.onSuccess then saves it.
                                session = (Session) result.getData();
                            }
                            // Requests up to 300 messages when nothing is stored locally,
                            // otherwise 20.
                            if (!ChatDbManager.getInstance(mContext).hasMessages(account, session))
                            {
                                result = api.fetchMessages(account, 0L, session.getSessionId(), 300);
                            }
                            else
                            {
                                result = api.fetchMessages(account, 0L, session.getSessionId(), 20);
                            }

                            return result;
                        }
                    }).build();
            RequestExecutor.getInstance().execute(mContext, request);
        }
    }

    /**
     * Handles one poll's result; account is the one read when the poll started.
     */
    private class FetchMessagesCallback extends RequestExecutor.EmptyCallback
    {
        private Account account;

        private FetchMessagesCallback(Account account)
        {
            this.account = account;
        }

        @Override
        public void onSuccess(NetworkResult result)
        {
            super.onSuccess(result);

            // 保存session到数据库
            ChatDbManager.getInstance(mContext).saveSession(account, session);

            // A page whose messages are all already shown is skipped entirely, including the
            // database save. Otherwise a copy of displayMessages is taken before the task starts,
            // so the background filter compares against a fixed snapshot.
            if (!displayMessages.containsAll((List<Message>) result.getData()))
            {
                final List<Message> shown = new ArrayList<Message>(displayMessages);
                new InnerAsyncTask<Void, Void, List<Message>>()
                {
                    @Override
                    protected List<Message> doInBackground(Void... params)
                    {
                        // Writes the whole page to the database, then keeps only the messages
                        // missing from the snapshot: a 20-message page with 18 already shown
                        // yields 2.
                        saveMessages(account, result);
                        List<Message> messages = (List<Message>) result.getData();
                        List<Message> newMessages = new ArrayList<Message>();
                        for (Message m : messages)
                        {
                            if (!shown.contains(m))
                            {
                                newMessages.add(m);
                            }
                        }
                        return newMessages;

                    }

                    @Override
                    protected void onPostExecute(List<Message> result)
                    {
                        super.onPostExecute(result);
                        // New messages go to the end of messages. Only when the user was at the
                        // bottom does finishLoading run and scroll to the end; otherwise the rows
                        // update in place.
                        messages.addAll(result);
                        if (atBottom)
                            refreshMessages(false, true, true, 0);
                        else
                            refreshMessages(false, false, true, 0);
                        // Once the new messages are in the list, the session's new-message flag is
                        // cleared in the database.
                        if (session.isHasNewMessage())
                        {
                            ChatDbManager.getInstance(mContext).setHasNewMessage(mCorePlatform.getAccount(mContext), session, false);
                        }
                    }
                }.execute();
            }
        }

        @Override
        public void onNetworkError()
        {
            super.onNetworkError();
            retryOrExit();
        }

        @Override
        public void onNoNetwork()
        {
            super.onNoNetwork();
            retryOrExit();
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // Hides the empty view while the fetch runs; finishLoading shows it again if the list
            // is still empty.
            emptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStopLoading()
        {
            super.onStopLoading();
            retryOrExit();
        }

        @Override
        public void onFail(NetworkResult result)
        {
            // Code 11101 only ends loading, and any other code goes to retryOrExit; unlike the
            // other overrides, super.onFail is not called. isShowError pairs with this: 11101
            // defers to the base class, and every other code shows the error.
            if (result.getCode() == 11101)
            {
                finishLoading(true, 0);
            }
            else
            {
                retryOrExit();
            }
        }

        @Override
        public boolean isShowError(NetworkResult result)
        {
            if (result.getCode() == 11101)
            {
                return super.isShowError(result);
            }
            else
            {
                return true;
            }
        }

        private void retryOrExit()
        {
            // With no session yet the fragment closes after 500 ms. With a session it only ends
            // loading and scrolls to the end, and the next fetch comes from the scheduler.
            if (session == null)
            {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        goBack();
                    }
                }, 500);

            }
            else
            {
                finishLoading(true, 0);
            }
        }

        private synchronized void saveMessages(Account account, NetworkResult result)
        {
            List<Message> messages = (List<Message>) result.getData();
            // A null or empty page changes nothing, including lastReceivedTime.
            if (messages == null || messages.isEmpty())
            {
                return;
            }

            ChatDbManager.getInstance(mContext).saveMessages(account, messages);
            lastReceivedTime = findLastOtherMessageId(account, messages);
        }

        private long findLastOtherMessageId(Account account, List<Message> messages)
        {
            // Walks the page from its last element backwards and returns the first id whose user
            // id is not the account's (compared with !=); a page written only by the account gives
            // 0.
            for (int i = messages.size() - 1; i >= 0; i--)
            {
                Message message = messages.get(i);
                if (message.getUserId() != account.getUserId())
                {
                    return message.getMessageId();
                }
            }
            return 0;
        }

    }

    private void sendMessageToServer(final Account account, final Message message)
    {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        NetworkRequest request = builder
                .setCallback(new SendMessageCallback(message))
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult onExecuteEvdavanNetworkInterface()
                    {
                        // Without a session the text goes to toUserId, and the result's data is a
                        // new Session; with one it goes to the session, and the data is the stored
                        // Message. applyServerResult reads the data the same way.
                        NetworkResult result;
                        ThemeApi api = new ThemeApi(mContext);
                        // 如果是新建的session，调用不同的接口
                        if (session == null)
                        {
                            result = api.sendTextToUser(account, toUserId, message.getContent());
                        }
                        else
                        {
                            result = api.sendTextToSession(account, session.getSessionId(), message.getContent());
                        }

                        return result;
                    }
                }).build();
        RequestExecutor.getInstance().execute(mContext, request);
    }

    /**
     * Maps request events to status codes: onStart marks the message sending, onSuccess sent, and
     * each error or stop path failed. Every event goes through updateMessageStatus, so the row is
     * appended or redrawn each time.
     */
    private class SendMessageCallback extends RequestExecutor.EmptyCallback
    {
        private Message message;

        private SendMessageCallback(Message message)
        {
            this.message = message;
        }

        @Override
        public void onSuccess(NetworkResult result)
        {
            super.onSuccess(result);
            ToastUtil.show(mContext, getResString("MessageDetailFragment_4"));
            // Must run before updateMessageStatus(0): it may create session and swaps the
            // temporary id for the server's, so the saved row carries the real id.
            applyServerResult(result, message);
            updateMessageStatus(0, message);
        }

        @Override
        public void onNetworkError()
        {
            super.onNetworkError();
            updateMessageStatus(1, message);
        }

        @Override
        public void onNoNetwork()
        {
            super.onNoNetwork();
            updateMessageStatus(1, message);
        }

        @Override
        public void onStart()
        {
            super.onStart();
            updateMessageStatus(2, message);
        }

        @Override
        public void onStopLoading()
        {
            super.onStopLoading();
            updateMessageStatus(1, message);
        }

        @Override
        public void onFail(NetworkResult result)
        {
            super.onFail(result);
            updateMessageStatus(1, message);
        }
    }

    // status: 0 sent, 1 failed, 2 sending
    private void updateMessageStatus(int status, Message message)
    {
        message.setStatus(status);
        // Without a session nothing is written to the database, so a first message to a user that
        // is still sending or has failed exists only in displayMessages.
        if (session != null)
        {
            ChatDbManager.getInstance(mContext).saveSession(mCorePlatform.getAccount(mContext), session);
            // Sending (2) is never saved; sent and failed are.
            if (status == 0
                    || status == 1)
            {
                ChatDbManager.getInstance(mContext).saveMessage(mCorePlatform.getAccount(mContext), message);
            }
            // Only a sent message joins messages, which keeps it across rebuilds in
            // refreshMessages; failed ones come back through queryFailedMessages instead.
            if (status == 0)
            {
                session.setLastMessage(message);
                if (!messages.contains(message))
                {
                    messages.add(message);
                }
                ChatDbManager.getInstance(mContext).updateSessionLastMessage(mCorePlatform.getAccount(mContext), session, message);
            }
        }
        appendMessage(message);
    }


    private void applyServerResult(NetworkResult result, Message message)
    {
        Message lastMessage = null;
        // With no session this is the first send to a user, and the result's data is the new
        // Session, whose last message holds the server's copy.
        if (session == null)
        {
            session = (Session) result.getData();
            lastMessage = session.getLastMessage();
        }
        else
        {
            lastMessage = (Message) result.getData();
        }

        // 发送成功，获取服务端生成的message id，需要修改本地Message数据
        if (lastMessage == null)
        {
            return;
        }

        // 先删除本地临时记录
        if (message.getMessageId() < 0)
        {
            // The delete runs while the message still holds its temporary id, before the server id
            // is copied in below.
            ChatDbManager.getInstance(mContext).deleteMessage(mCorePlatform.getAccount(mContext), message);
        }

        message.setMessageId(lastMessage.getMessageId());
        message.setSessionId(session.getSessionId());
        // Content, time and type are taken from the server's copy as well, so the row shows what
        // the server stored.
        message.setContent(lastMessage.getContent());
        message.setTime(lastMessage.getTime());
        message.setType(lastMessage.getType());

    }
}
