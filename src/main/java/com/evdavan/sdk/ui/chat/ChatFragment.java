/*
 * Drives the chat screen for one conversation. It polls the server every three seconds, stores
 * fetched messages through ChatDbManager, and shows them in a list together with locally stored
 * failed messages. A conversation arrives either as a Session argument or as a target user id and
 * name; in the second case session stays null until the first fetch or a successful send fills it
 * in. Outgoing text and image messages start with a negative temporary id, change status through
 * SendCallback, and take the server's id and content on success. Soft keyboard resizes are turned
 * into uiHandler messages that change the list height.
 */
package com.evdavan.sdk.ui.chat;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.evdavan.pay.network.InnerAsyncTask;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ImageCacheManager;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.db.ChatDbManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.theme.PhotoPreviewFragment;
import com.evdavan.sdk.ui.theme.PhotoSelector;
import com.evdavan.sdk.ui.view.ChatListView;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the resize listener of the base layout so onResize can shrink or restore the
 * list when the soft keyboard opens or closes.
 */
public class ChatFragment extends BaseFragment implements ResizeLayout.OnResizeListener {

    /**
     * These view fields are filled by ViewInjector.inject in onInitView and stay null before it
     * runs.
     */
    @ViewMapping(str_ID = "lib_message_listview", type = "id")
    private ChatListView listView;

    @ViewMapping(str_ID = "lib_no_content_layout", type = "id")
    private View emptyView;

    @ViewMapping(str_ID = "lib_message_send", type = "id")
    private Button sendButton;

    @ViewMapping(str_ID = "lib_reply_edit", type = "id")
    private EditTextWithClearButton replyEdit;

    /**
     * Created in onInitData over displayMessages, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private MessageAdapter adapter;
    /**
     * Volatile because the request worker in fetchMessages may assign it, while the UI thread
     * reads it everywhere else.
     */
    private volatile Session session;
    /**
     * Only used while session is null, as the send target and the title.
     */
    private String toUserId, toUserName;

    /**
     * Holds loaded server messages in list order; loadMoreMessages prepends older rows and reads
     * index 0 as its query cursor, while fetch results are appended at the end.
     */
    private List<Message> messages = new ArrayList<Message>();
    /**
     * The adapter's backing list, cleared and rebuilt by refreshMessages from messages plus the
     * failed messages in the database.
     */
    private List<Message> displayMessages = new ArrayList<Message>();

    private static final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Holds a message id returned by findLastReceivedTime despite its name; onDestroy stores it
     * only when it is above zero.
     */
    private long lastReceivedTime;

    /**
     * Keeps the list returned by getPhotos at init; onActivityResult checks its size after the
     * selector has handled a result.
     */
    private ArrayList<GalleryItem> galleryItems;

    /**
     * Starts true and is cleared once the database returns no older messages; nothing in this
     * class sets it back.
     */
    private boolean hasMore = true;

    /**
     * 0 means the arguments carry a Session; any other value means they carry toUserId and
     * toUserName.
     */
    private int comeFrom = 0;

    /**
     * Only the first poll passes true to fetchMessages, so only that request shows a loading
     * message.
     */
    private boolean firstLoad = true;

    /**
     * Updated by the adapter's onScroll; a fetch result only scrolls the list to the end when this
     * is true.
     */
    private boolean atBottom = false;

    /**
     * Used only for the periodic poll and shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2);

    /**
     * True while a send is in status 2; the poll skips fetching while it is set, so a fetch does
     * not rebuild the list mid-send.
     */
    private boolean sending = false;

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            // 没有传入来源参数的话，默认为0，即按已有会话处理
            comeFrom = getArguments().getInt("comeFrom");
            // Without arguments both session and toUserId stay null, and every fetch, refresh and
            // title update then does nothing useful.
            if (comeFrom == 0) {
                session = getArguments().getParcelable("session");
            } else {
                toUserId = getArguments().getString("toUserId");
                toUserName = getArguments().getString("toUserName");
            }
        }
        setIsSameLayoutBetweenLandAndPort(false);
        // An anonymous adapter subclass is used only to track whether the list is scrolled to its
        // end.
        adapter = new MessageAdapter(mContext, displayMessages){
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // One row of slack is allowed: with firstVisibleItem 10, visibleItemCount 5 and
                // totalItemCount 16, 15 >= 15 gives true even though the last row is hidden.
                atBottom = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
            }
        };
        mPhotoSelector = new PhotoSelector(mContext);
        galleryItems = mPhotoSelector.getPhotos();
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Always passes true, so the title bar is shown whatever the caller asked for.
        super.onInitTitle(true);
        mTitleLayout.setReturnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitleLayout.setRightTextViewDrawable(getResDrawableId("lib_button_chatmessage_selector"));
        updateTitle();
    }

    /**
     * Session type 2 shows the session subject, any other type the other user's name. Without a
     * session the title is set only when toUserName is not empty. Called again from onResume and
     * appendMessage, so the title follows a session resolved by a send.
     */
    private void updateTitle() {
        if (session != null) {
            if (session.getSessionType() == 2) {
                mTitleLayout.setTitle(session.getSubject());
            } else {
                mTitleLayout.setTitle(session.getToUserName());
            }
        } else {
            if (!TextUtils.isEmpty(toUserName)) {
                mTitleLayout.setTitle(toUserName);
            }
        }
    }

    @Override
    protected View onInitView(View rootView) {
        mFragmentBaseView.setOnResizeListener(this);
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_message_list"), null);
        // Injection has to happen before setReplyHint and initViews, because both use the mapped
        // fields.
        ViewInjector.inject(this, view);

        setReplyHint();
        initViews();

        return view;
    }

    private void setReplyHint() {
        replyEdit.setHint(getResString("lib_reply_subject"));// 回复标题
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // removeCallbacksAndMessages(null) drops every pending message and Runnable on uiHandler,
        // including queued resize messages, queued poll runs and a delayed goBack from
        // handleFailure.
        uiHandler.removeCallbacks(null);
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // The trimmed text is stored per session id even when it is empty, which overwrites an
        // earlier draft. Without a session nothing is stored.
        String message = replyEdit.getText().toString().trim();
        if(session!=null){
            PreferenceManager.getInstance().getMessageStore().saveDraft(mContext, session.getSessionId(), message);
        }
        goBack();
    }

    @Override
    protected void onInitRequest() {
        super.onInitRequest();
        // The scheduler thread only posts to uiHandler, so fetchMessages and the reads of sending
        // and firstLoad all happen on the main thread. The first run comes after 10 ms, then one
        // every 3000 ms.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!sending) {
                            fetchMessages(firstLoad);
                            if (firstLoad) {
                                firstLoad = false;
                            }
                        }
                    }
                });
            }
        }, 10, 3000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stored only when a session exists and at least one fetched message from another user set
        // a positive id.
        if (session != null && lastReceivedTime > 0) {
            PreferenceManager.getInstance().getMessageStore()
                    .saveLastMessageId(mContext, session.getSessionId(), lastReceivedTime);
        }
        // Stops further ticks; a Runnable already posted to uiHandler stays in its queue.
        scheduler.shutdownNow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session may have been resolved while the fragment was paused, so the title is
        // recomputed.
        updateTitle();
    }

    private void initViews() {

        // Pull-to-refresh is turned off and onRefresh is empty; older messages only arrive through
        // more().
        listView.setRefreshEnable(false);

        adapter.setOnMessageClickListener(new MessageAdapter.OnMessageClickListener() {

            @Override
            public void onResendClick(Message message) {
                // Only failed messages are resent; resendIfNeeded ignores any other status.
                resendIfNeeded(message);
            }

            @Override
            public void onDeleteClick(Message message) {
                confirmDeleteMessage(message);
            }

            @Override
            public void onImageClick(Message message) {
                if (message != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("imageMessage", message);
                    switchFragment(PhotoPreviewFragment.class, bundle);
                }
            }
        });

        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        listView.setTipsText(getResString("lib_evdavan_refresh_tips")); // 下拉刷新
        listView.setHasMore(hasMore);
        listView.setSelection(displayMessages.size());
        listView.setOnRefreshListener(new ChatListView.RefreshListener() {

            @Override
            public void onRefresh() {
                // do nothing
            }

            @Override
            public void more() {
                // Pages older messages from the local database, not from the server.
                loadMoreMessages();
            }
        });
        listView.setScrollListener(new ChatListView.IScrollListener() {
            @Override
            public void onScroll() {
                // Any scroll of the list hides the soft keyboard.
                hiddenInputKeyboard();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        replyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) { // 显示发送按钮，从没有文字到输入文字
                    sendButton.setVisibility(View.VISIBLE);
                } else { // 隐藏发送按钮，从有文字到没有文字
                    sendButton.setVisibility(View.GONE);
                }
            }
        });
        // Runs after the TextWatcher is added, so setText on a non-empty draft also makes the send
        // button visible.
        restoreDraft();
        updateEmptyView();
    }

    private void sendMessage() {
        Account account = mCorePlatform.getAccount(mContext);
        String message = replyEdit.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as empty. A 1001-character
        // message is rejected with a toast and kept in the field.
        if (TextUtils.isEmpty(message)) {
            ToastUtil.show(mContext, getResString("MessageDetailFragment_2"));
            return;
        } else if (message.length() > 1000) {
            ToastUtil.show(mContext, getResString("MessageDetailFragment_length_limit"));
            return;
        }
        // Without an account the text stays in the field and nothing is sent.
        if (account != null) {
            // The field is cleared before the request is queued; the text lives on only in
            // outMessage.
            replyEdit.setText("");
            Message outMessage = createOutgoingMessage(account);
            outMessage.setContent(message);
            sendTextMessage(mCorePlatform.getAccount(mContext), outMessage);
        }
    }

    /**
     * 确认后删除发送失败的消息
     */
    private void confirmDeleteMessage(final Message message) {
        if (message == null) {
            return;
        }
        // Only status 1, which every SendCallback failure path sets, can be deleted.
        if (message.getStatus() != 1) {
            return;
        }
        showConfirmDialog(getResString("MessageDetailFragment_1"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removed from displayMessages and the database but not from messages;
                // finishLoading(false, 0) refreshes the more-state and the empty view without
                // moving the selection.
                displayMessages.remove(message);
                ChatDbManager.getInstance(mContext).deleteMessage(mCorePlatform.getAccount(mContext), message);
                finishLoading(false, 0);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 重新发送本地未发送成功的消息
     *
     * @param message
     */
    private void resendIfNeeded(Message message) {
        // Silently returns when the message is not failed, when there is no network or when there
        // is no account.
        if (message == null || message.getStatus() != 1) {
            return;
        }
        if (!NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
            return;
        }
        Account account = mCorePlatform.getAccount(mContext);
        if (account == null) {
            return;
        }
        // Type 0 goes through the text path and type 2, which openImagePreview sets, through the
        // upload path. Other types are ignored. The message keeps its negative temporary id, so
        // applyServerResult deletes its local row on success.
        switch (message.getType()) {
            case 0:
                sendTextMessage(account, message);
                break;
            case 2:
                sendMessageToServer(account, message);
                break;
        }
    }

    private Message createOutgoingMessage(Account account) {
        Message message = new Message();
        if (session != null) {
            // Without a session the session id stays unset until applyServerResult copies it from
            // the server reply.
            message.setSessionId(session.getSessionId());
        }
        // 临时将本地产生的消息设置为成负值，和server返回的排序
        message.setMessageId(-System.currentTimeMillis());
        message.setNickname(account.getNick());
        message.setUserId(account.getUserId());
        message.setAvatar(account.getAvatar());
        // -1 marks a message that has been created but not yet started; SendCallback.onStart moves
        // it to 2.
        message.setStatus(-1);
        message.setTime(System.currentTimeMillis());
        return message;
    }

    private void loadMoreMessages() {
        long time = 0;// 列表为空时用0查询
        if (!messages.isEmpty()) {
            // 使用当前列表中的第一条数据作为查询起点
            Message message = messages.get(0);
            // The cursor is the first row's message id, not a time.
            time = message.getMessageId();
        }

        // Whatever rows the database returns for this cursor are prepended, so their order must
        // already match the list order.
        List<Message> messageList = ChatDbManager.getInstance(mContext).getMessages(mCorePlatform.getAccount(mContext), session, time);
        if (messageList == null || messageList.isEmpty()) {
            // 数据库中没有更早的消息
            if (hasMore) {
                hasMore = false;
               ToastUtil.show(mContext, getResString("MessageDetailFragment_no_more_message"));
                finishLoading(false, 0);
            }
        } else {
            // 记录新读取消息的数量，从数据库读取消息之后跳转至刷新前的位置
            int index = messageList.size() - 1;
            messages.addAll(0, messageList);
            refreshMessages(false, true, false, index);
        }
    }

    private void sendMessageToServer(final Account account, final Message message) {

        // Progress is reset before each upload, including a resend; the listener then stores each
        // progress value on the message and redraws the list.
        message.setUploadProgress(0);

        NetworkRequest request = new NetworkRequest.Builder()
                .setCallback(new SendCallback(message))
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {

                    @Override
                    public NetworkResult onExecuteEvdavanNetworkInterface() {
                        ThemeApi themeApi = new ThemeApi(mContext);
                        themeApi.setProgressListener(new ImageCacheManager.ResultCallback() {
                            @Override
                            public void onResult(int progress) {
                                Logger.logDebug(TAG,"progress:"+progress);
                                message.setUploadProgress(progress);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        NetworkResult result = null;
                        // Without a session the image is sent to the user id along with the whole
                        // message; otherwise it goes to the session.
                        if (session == null) {
                            result = themeApi.sendImageToUser(account, toUserId, message.getContent(), message);
                        } else {
                            result = themeApi.sendImageToSession(account, session.getSessionId(), message.getContent(), 0, 2);
                        }
                        return result;
                    }

                }).build();
        RequestExecutor.getInstance().execute(mContext, request);
    }

    private void restoreDraft() {
        if(session!=null){
            String draft = PreferenceManager.getInstance().getMessageStore()
                    .getDraft(mContext, session.getSessionId());
            if(!TextUtils.isEmpty(draft)) {
                replyEdit.setText(draft);
            }
        }
    }

    /**
     * Does nothing without an account or a session. With isRefresh the session is rebound to the
     * adapter and messages is reloaded from the database with cursor 0. displayMessages is then
     * messages followed by every failed message, so failed rows always sit at the end.
     * finishLoading runs only when loadMore is true.
     */
    private void refreshMessages(boolean isRefresh, boolean loadMore, boolean scrollToBottom, int index) {
        Account account = mCorePlatform.getAccount(mContext);
        if (account == null || session == null) {
            return;
        }

        displayMessages.clear();

        if (isRefresh) {
            bindAdapter();
            messages.clear();
            // Cursor 0 is the same value loadMoreMessages uses when the list is empty.
            List<Message> localMessageList = ChatDbManager.getInstance(mContext).getMessages(account, session, 0L);
            if (localMessageList != null) {
                messages.addAll(localMessageList);
            }
        }
        displayMessages.addAll(messages);

        List<Message> failedMessages = ChatDbManager.getInstance(mContext).queryFailedMessages(account, session);
        if (failedMessages != null) {
            displayMessages.addAll(failedMessages);
        }

        adapter.notifyDataSetChanged();
        if (loadMore) {
            finishLoading(scrollToBottom, index);
        }
    }

    private void bindAdapter() {
        if (session != null) {
            adapter.setSession(session);
        }
    }

    /**
     * With isRefresh the refresh state is ended and the selection jumps past the last row;
     * otherwise the load-more state is ended and the selection moves only when index is not 0.
     */
    private void finishLoading(boolean isRefresh, int index) {
        listView.setHasMore(hasMore);
        if (isRefresh) {
            listView.onRefreshComplete();
            // 滚动至底部
            listView.setSelection(displayMessages.size());
        } else {
            listView.onGetMoreComplete();
            if (index != 0) {
                listView.setSelection(index);
            }
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (displayMessages == null || displayMessages.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the empty view's space in the layout.
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The contains check relies on Message equality, so a message already shown after an earlier
     * status change is not added twice. The selection is then moved past the last row.
     */
    private void appendMessage(Message message) {
        if (!displayMessages.contains(message)) {
            displayMessages.add(message);
        }
        // 把消息添加到集合里,自动滚动界面到最后一行
        bindAdapter();
        listView.setAdapter(adapter);
        listView.setSelection(displayMessages.size());
        updateEmptyView();
        updateTitle();
    }

    @Override
    public void onResize(int left, int top, int oldLeft, int oldTop) {
        // When left is unchanged, a smaller top counts as the keyboard showing: with oldTop 1920
        // and top 1200, arg1 is 720. The second block does the same for the other coordinate. If
        // neither value changed, both blocks run and two what 1 messages are sent.
        if (left == oldLeft) {
            android.os.Message msg = new android.os.Message();
            if (top < oldTop) {
                // on key board shown
                msg.what = 0;
                msg.arg1 = oldTop - top;
            } else {
                msg.what = 1;
                msg.arg1 = 0;
            }
            uiHandler.sendMessage(msg);
        }
        if (top == oldTop) {
            android.os.Message msg = new android.os.Message();
            if (left < oldLeft) {
                // on key board shown
                msg.what = 0;
                msg.arg1 = oldLeft - left;
            } else {
                msg.what = 1;
                msg.arg1 = 0;
            }
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * what 0 sets the list height to the display height minus the keyboard size in arg1 and
     * scrolls to the end. what 1 sets it back to the full display height, because arg1 is 0.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            switch (msg.what) {
                case 0:
                    // on key board shown
                    params.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
                    listView.setLayoutParams(params);
                    // 滚动至底部
                    listView.setSelection(displayMessages.size());
                    break;
                case 1:
                    // on key board hide(for example, on config change)
                    params.height = mContext.getResources().getDisplayMetrics().heightPixels - msg.arg1;
                    listView.setLayoutParams(params);
                    break;
            }
        }
    };

    private void fetchMessages(boolean needLoading) {
        final Account account = mCorePlatform.getAccount(mContext);
        if (account == null) {
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Only this request gets a loading message; the later polls run silently.
        if (needLoading) {
            // 第一次加载数据添加进度对话框
            builder.setLoadingMessage(getResString("MessageDetailFragment_3"));
        }
        NetworkRequest request = builder
                .setCallback(new FetchMessagesCallback(account))
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {

                    // Runs on the request worker, which is why session is volatile. The count
                    // asked for depends on whether the database already holds messages for the
                    // session.
                    @Override
                    public NetworkResult onExecuteEvdavanNetworkInterface() {
                        ThemeApi themeApi = new ThemeApi(mContext);

                        NetworkResult result = null;
                        // A conversation opened by user id resolves its session on the request's
                        // worker until one is known. If that lookup fails, its result is returned
                        // and no messages are fetched.
                        if (comeFrom != 0 && session == null) {
                            // 根据对方用户ID获取对应的Session
                            result = themeApi.querySession(account, toUserId);
                            if (result.getCode() != 0) {
                                return result;
                            }
                            session = (Session) result.getData();
                        }

                        if (!ChatDbManager.getInstance(mContext).hasMessages(account, session)) {
                            // 本地没有消息，向服务器请求较多数据
                            result = themeApi.fetchMessages(account, 0L, session.getSessionId(), 300);
                        } else {
                            // 本地已有消息，向服务器请求较少数据
                            result = themeApi.fetchMessages(account, 0L, session.getSessionId(), 50);
                        }
                        return result;
                    }
                }).build();
        RequestExecutor.getInstance().executeShowError(mContext, request, false);
    }

    /**
     * Chooses its target like the image path: the user id while no session is known, otherwise the
     * session id.
     */
    private void sendTextMessage(final Account account, final Message message) {
        NetworkRequest request = new NetworkRequest.Builder()
                .setCallback(new SendCallback(message))
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {

                    @Override
                    public NetworkResult onExecuteEvdavanNetworkInterface() {
                        ThemeApi themeApi = new ThemeApi(mContext);

                        NetworkResult result = null;
                        if (session == null) {
                            result = themeApi.sendTextToUser(account, toUserId, message.getContent());
                        } else {
                            result = themeApi.sendTextToSession(account, session.getSessionId(), message.getContent());
                        }
                        return result;
                    }

                }).build();
        RequestExecutor.getInstance().execute(mContext, request);
    }

    /**
     * State 2 sets sending and 0 or 1 clear it. With a session, the session is saved on every call
     * and the message only on 0 or 1. On 0 the message becomes the session's last message and is
     * added to messages, so later refreshes keep it. Without a session the status change stays in
     * memory. appendMessage runs in every case.
     */
    private void updateMessageStatus(int state, Message message) {
        message.setStatus(state);
        if (session != null) {
            ChatDbManager.getInstance(mContext).saveSession(mCorePlatform.getAccount(mContext), session);
            if(state == 0 || state == 1) {
                ChatDbManager.getInstance(mContext).saveMessage(mCorePlatform.getAccount(mContext), message);
            }
            if (state == 0) {
                session.setLastMessage(message);
                if (!messages.contains(message)) {
                    messages.add(message);
                }
                ChatDbManager.getInstance(mContext).updateSessionLastMessage(mCorePlatform.getAccount(mContext), session, message);
            }
        }
        appendMessage(message);
        if (state == 2) {
            sending = true;
        } else {
            sending = false;
        }
    }

    /**
     * Maps request events to statuses: onStart gives 2, onSuccess gives 0, and onNetworkError,
     * onNoNetwork, onStopLoading and onFail all give 1.
     */
    private class SendCallback extends RequestExecutor.EmptyCallback {

        private Message message;

        private SendCallback(Message message) {
            this.message = message;
        }

        @Override
        public void onSuccess(NetworkResult result) {
            super.onSuccess(result);
            ToastUtil.show(mContext, getResString("MessageDetailFragment_4"));
            // The cache path is built before applyServerResult replaces the id, so it uses the
            // temporary id, e.g. "-1234true" for id -1234. The local file named by the content is
            // deleted before the content is replaced with the server's.
            String cachedFilePath = null;
            if (message.getType() == 2) {
                cachedFilePath = CacheManager.getInstance(mContext).getCache(CacheManager.CacheType.TYPE_LARGE_IMAGE)
                        .getFilePath("image", String.valueOf(message.getMessageId())+"true");
                ImageCacheManager.getInstance(mContext).deleteFile(message.getContent());
            }
            applyServerResult(result, message);
            if (message.getType() == 2) {
                // Runs after applyServerResult, so the cached file is registered against the
                // message with its server id and content.
                ImageCacheManager.getInstance(mContext).cacheImageFile(cachedFilePath, message);
            }
            updateMessageStatus(0, message);
        }

        @Override
        public void onNetworkError() {
            super.onNetworkError();
            updateMessageStatus(1, message);
        }

        @Override
        public void onNoNetwork() {
            super.onNoNetwork();
            updateMessageStatus(1, message);
        }

        @Override
        public void onStart() {
            super.onStart();
            updateMessageStatus(2, message);
        }


        @Override
        public void onStopLoading() {
            super.onStopLoading();
            updateMessageStatus(1, message);
        }

        @Override
        public void onFail(NetworkResult result) {
            super.onFail(result);
            updateMessageStatus(1, message);
        }
    }

    /**
     * If no session is known yet, or the data is a Session, the session is taken from the reply
     * and the server message is its last message; otherwise the data is the Message itself. A
     * negative local id means a temporary row, which is deleted before the server id is copied in,
     * so the database does not keep both rows.
     */
    private void applyServerResult(NetworkResult result, Message outgoingMessage) {
        Message serverMessage = null;
        if(session == null || result.getData() instanceof Session) {
            session = (Session) result.getData();
            serverMessage = session.getLastMessage();
        } else {
            serverMessage =(Message)result.getData();
        }
        if(serverMessage!=null){
            if(outgoingMessage.getMessageId()<0){
                ChatDbManager.getInstance(mContext).deleteMessage(mCorePlatform.getAccount(mContext), outgoingMessage);
            }
            outgoingMessage.setMessageId(serverMessage.getMessageId());
            outgoingMessage.setSessionId(session.getSessionId());
            outgoingMessage.setContent(serverMessage.getContent());
            outgoingMessage.setTime(serverMessage.getTime());
            outgoingMessage.setType(serverMessage.getType());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPhotoSelector.handleResult(requestCode, data);
        // The preview gets the last photo of a fresh getPhotos call, indexed by galleryItems'
        // size; with 3 items it opens index 2.
        if(galleryItems.size() != 0){
            openImagePreview(mPhotoSelector.getPhotos().get(galleryItems.size()-1).getPath());
        }
    }

    @Override
    protected void onFragmentResult(Bundle bundle) {
        super.onFragmentResult(bundle);
        if (bundle != null) {
            // The preview returns the image message under "imageMessage", and it is sent through
            // the upload path.
            Message message = bundle.getParcelable("imageMessage");
            if (message != null) {
                Account account = mCorePlatform.getAccount(mContext);
                sendMessageToServer(account,message);
            }
        }
    }

    /**
     * 打开图片预览页面
     * @param bitmapPath
     */
    private void openImagePreview(String bitmapPath) {
        Account account = mCorePlatform.getAccount(mContext);
        // The message is built before the preview opens, so it already has a temporary negative id
        // and type 2 when it comes back through onFragmentResult.
        Message message = createOutgoingMessage(account);
        message.setType(2);
        Bundle bundle = new Bundle();
        bundle.putString("BITMAP_PATH", bitmapPath);
        bundle.putParcelable("imageMessage", message);
        switchFragment(PhotoPreviewFragment.class, bundle);
    }

    /* 从服务器获取消息的回调 */
    private class FetchMessagesCallback extends RequestExecutor.EmptyCallback {

        private Account account;

        private FetchMessagesCallback(Account account) {
            this.account = account;
        }

        @Override
        public void onSuccess(final NetworkResult result) {
            super.onSuccess(result);
            // Saves the session before the messages are written, so it is also saved when
            // fetchMessages resolved it on the worker.
            ChatDbManager.getInstance(mContext).saveSession(account, session);
            // A copy taken on the UI thread, so the background task filters against a fixed list
            // rather than the live adapter list.
            final List<Message> shownMessages = new ArrayList<Message>(displayMessages);

            new InnerAsyncTask<Void, Void, List<Message>>(){
                @Override
                protected List<Message> doInBackground(Void... args) {
                    // Messages are saved and filtered off the UI thread. The filter relies on
                    // Message equality, so messages already in displayMessages when the fetch
                    // returned are not added twice.
                    saveFetchedMessages(account, result);
                    List<Message> messageList = (List<Message>) result.getData();
                    // 对比消息列表是否已加载，如过已加载则不显示
                    List<Message> filterList = new ArrayList<Message>();
                    for(Message message : messageList){
                        if(!shownMessages.contains(message)){
                            filterList.add(message);
                        }
                    }
                    return filterList;
                }

                @Override
                protected void onPostExecute(List<Message> result) {
                    super.onPostExecute(result);
                    // New messages are appended after the existing ones in messages.
                    messages.addAll(result);
                    // Both branches rebuild the list. Only when atBottom is true does
                    // refreshMessages call finishLoading(true, 0), which scrolls to the end;
                    // otherwise the user's scroll position is left alone.
                    if(atBottom){
                        refreshMessages(false, true, true, 0);
                    } else {
                        refreshMessages(false, false, true, 0);
                    }
                    // 恢复会话的状态，即由“有更新”状态切换成“无更新”，并保存更新数据库中的状态
                    if (session.isHasNewMessage()) {
                        ChatDbManager.getInstance(mContext).setHasNewMessage(mCorePlatform.getAccount(mContext), session, false);
                    }

                    if (session.isHasNewMessage()) {
                        ChatDbManager.getInstance(mContext).setHasNewMessage(mCorePlatform.getAccount(mContext), session, false);
                    }
                }
            }.execute();
        }

        @Override
        public void onNetworkError() {
            super.onNetworkError();
            handleFailure();
        }

        @Override
        public void onNoNetwork() {
            super.onNoNetwork();
            handleFailure();
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onStopLoading() {
            super.onStopLoading();
            handleFailure();
        }

        @Override
        public void onFail(NetworkResult result) {
            // Code 11101 only ends the loading state and keeps the screen open; any other code
            // goes through handleFailure.
            if (result.getCode() == 11101) {
                finishLoading(true, 0);
            } else {
                handleFailure();
            }
        }

        @Override
        public boolean isShowError(NetworkResult result) {
            // Any code other than 11101 always shows an error; 11101 leaves the choice to the base
            // callback.
            if (result.getCode() == 11101) {
                return super.isShowError(result);
            } else {
                return true;
            }
        }

        private void handleFailure() {
            // 如果失败且session为null(新会话)，延迟后返回上一页
            if(session == null) {
                // Posted on uiHandler, so onConfigurationChanged clearing that handler also
                // cancels this goBack.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        goBack();
                    }
                }, 500);
            } else {
                // 如果失败且session不为null(已存在会话)，结束加载状态
                finishLoading(true, 0);
            }
        }

        /**
         * Runs on the background task. lastReceivedTime changes only when the fetched list is
         * non-empty, so an empty poll keeps the earlier value.
         */
        private synchronized void saveFetchedMessages(Account account, NetworkResult result) {
            List<Message> messages = (List<Message>) result.getData();
            if (messages != null && !messages.isEmpty()) {
                ChatDbManager.getInstance(mContext).saveMessages(account, messages);
                lastReceivedTime = findLastReceivedTime(account, messages);
            }
        }

        /**
         * Walks from the end, so the last message from another user wins. For [A from another user
         * with id 5, B from self with id 6] it returns 5. It returns 0 when every message is the
         * account's own, and onDestroy then stores nothing unless an earlier fetch set a value.
         */
        private long findLastReceivedTime(Account account, List<Message> messageList) {
            // 从列表末尾向前查找第一条不是自己发送的消息
            for (int i = messageList.size() - 1; i >= 0; i--) {
                Message message = messageList.get(i);
                if (message.getUserId() != account.getUserId()) {
                    return message.getMessageId();
                }
            }
            return 0;
        }

    }
}
