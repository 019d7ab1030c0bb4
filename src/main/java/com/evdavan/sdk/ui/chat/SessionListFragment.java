/*
 * Shows the account's chat sessions in a pull-to-refresh list and opens the one that is tapped.
 * reloadSessions reads from the local chat database: it merges system sessions with stored
 * sessions, sorts them by last message time, places recent sessions in front, then updates the
 * adapter and the empty view. fetchRemoteSessions downloads sessions, saves them to the database
 * and reloads, while each failure path still ends the refresh and hides the progress. onResume
 * always reloads from the database and also fetches on the first resume or while full-screen mode
 * is set, and a pull-to-refresh both fetches and syncs the account.
 */
package com.evdavan.sdk.ui.chat;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.BaseMessage;
import com.evdavan.sdk.bean.BaseSession;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.db.ChatDbManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SessionListFragment extends BaseFragment implements AbsListView.OnScrollListener {
    @ViewMapping(str_ID = "lib_session_listview", type = "id")
    private RefreshListView listView;
    @ViewMapping(str_ID = "lib_no_content_layout", type = "id")
    private ViewGroup emptyView;

    private SessionListAdapter adapter;
    /**
     * The fragment's working list, rebuilt by reloadSessions, which the adapter copies on each
     * update.
     */
    private List<BaseSession> sessions = new ArrayList<>();
    /**
     * Stored sessions last read from the database, reassigned on every reload.
     */
    private List<Session> remoteSessions = new ArrayList<>();
    /**
     * Set on the first resume so that later resumes skip the network fetch unless full-screen mode
     * is on.
     */
    private boolean loaded;

    @Override
    protected void onInitData() {
        adapter = new SessionListAdapter(mContext, sessions);
        // Resets the stored third-login protocol flag to false each time the data is set up.
        PreferenceManager.getInstance().saveThirdLoginProtocolStatus(mContext, false);
    }

    @Override
    protected void onInitTitle(boolean isfullScreen) {
        // Ignores the argument and always sets up the title as full screen.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("SessionListFragment_1"));
    }

    @Override
    protected View onInitView(View rootView) {
        // The passed rootView is replaced by a freshly inflated layout, and injection has to run
        // before setupListView touches listView.
        rootView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_session_list"), null);
        ViewInjector.inject(this, rootView);
        setupListView();
        return rootView;
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void setupListView() {
        listView.setAdapter(adapter);
        listView.setTipsText(getResString("lib_evdavan_refresh_tips"));
        listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
                // Both are started together and each one ends in reloadSessions, so one pull can
                // rebuild the list twice.
                fetchRemoteSessions();
                syncSessions();
            }

            // Load-more is left empty because reloadSessions turns hasMore off.
            @Override
            public void more() {
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the list view's own position mapping, and a null item
                // is ignored.
                BaseSession session = (BaseSession) parent.getItemAtPosition(position);
                if (session != null) {
                    // The read event is reported before navigation on every tap, whether or not
                    // the session has new messages.
                    reportRead(session);
                    if (session.isSystemSession()) {
                        openSystemSession(session);
                    } else {
                        // Every non-system session is cast to Session, including game-sale ones.
                        openSession((Session) session);
                    }
                }
            }
        });
        listView.setOnScrollListener(this);
    }

    // Reports a "readMessage" event with a type code derived from the session kind
    private void reportRead(BaseSession session) {
        String type = null;
        if (session.isSystemSession()) {
            // System is checked before game sale, and system types outside 1 to 3 leave type null
            // so nothing is tracked; for example, system type 2 is reported as "4" and a plain
            // chat as "1".
            switch (session.getSessionType()) {
                case 1:
                    type = "2";
                    break;
                case 2:
                    type = "4";
                    break;
                case 3:
                    type = "3";
                    break;
            }
        } else if (session.isGameSale()) {
            type = "5";
        } else {
            type = "1";
        }
        if (type != null) {
            // The type is added on top of the uid map that CommonHelper returns, and that map is
            // then tracked.
            HashMap<String, String> map = CommonHelper.getUidMap(mContext);
            map.put("type", type);
            Analytics.getInstance().track(mContext, 1, "readMessage", map);
        }
    }

    private void syncSessions() {
        // The result is not checked, so the list reloads from the database whether or not the sync
        // succeeded.
        mCorePlatform.syncAccount(mContext, new CorePlatform.ResultCallback() {
            @Override
            public void onResult(NetworkResult<?> result) {
                reloadSessions();
            }
        });
    }

    private void openSystemSession(BaseSession session) {
        Bundle bundle = new Bundle();
        SystemSession systemSession = (SystemSession) session;
        bundle.putParcelable("session", systemSession);
        switchFragment(SystemMessageFragment.class, bundle);
        // Only the database flag is cleared here, and the in-memory session keeps its flag until
        // the next reload.
        if (systemSession.isHasNewMessage()) {
            ChatDbManager.getInstance(mContext).setSystemSessionHasNewMessage(mCorePlatform.getAccount(mContext), systemSession, false);
        }
    }

    private void openSession(Session session) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("session", session);
        // Game-sale sessions open a detail page instead of the chat screen.
        if (session.isGameSale()) {
            switchFragment(MessageDetailFragment.class, bundle);
        } else {
            switchFragment(ChatFragment.class, bundle);
        }
    }

    private void reloadSessions() {
        // The build order is system sessions, then stored sessions, with the sort covering both,
        // and then recent sessions inserted at index 0 without sorting.
        this.sessions.clear();
        List<SystemSession> systemSessions = ChatDbManager.getInstance(mContext).getSystemSessions(mCorePlatform.getAccount(mContext));
        this.sessions.addAll(systemSessions);
        remoteSessions = ChatDbManager.getInstance(mContext).getSessions(mCorePlatform.getAccount(mContext));
        if (remoteSessions != null && !remoteSessions.isEmpty()) {
            this.sessions.addAll(remoteSessions);
            // Sorts only when stored sessions exist, so a list holding only system sessions keeps
            // its database order.
            sortSessions();
        }
        List<Session> recentSessions = ChatDbManager.getInstance(mContext).getRecentSessions(mCorePlatform.getAccount(mContext));
        if(recentSessions != null) {
            // Recent sessions go before everything else and keep the order the database returns
            // them in.
            this.sessions.addAll(0, recentSessions);
        }
        adapter.updateSessions(sessions);

        // Turns off load-more on the list.
        listView.setHasMore(false);
        updateEmptyState();
    }

    // Newest last message first; sessions without messages go last
    private void sortSessions() {
        if (sessions.size() > 1) {
            Collections.sort(sessions, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareLastMessage((BaseSession)object1, (BaseSession)object2);
                }

                public int compareLastMessage(BaseSession session1, BaseSession session2) {
                    int result = 0;

                    BaseMessage lastMessage1 = session1.getLastMessage();
                    BaseMessage lastMessage2 = session2.getLastMessage();

                    // Example: last-message times 500 and 900 compare to 1, so the 900 session
                    // sorts first; two null messages or equal times give 0, and since
                    // Collections.sort is stable they keep their order.
                    if (lastMessage1 != null || lastMessage2 != null) {
                        if (lastMessage1 == null) {
                            result = 1;
                        } else if (lastMessage2 == null) {
                            result = -1;
                        } else if (lastMessage1.getTime() < lastMessage2.getTime()) {
                            result = 1;
                        } else if (lastMessage1.getTime() > lastMessage2.getTime()) {
                            result = -1;
                        }
                    }
                    return result;
                }
            });
        }
    }

    private void updateEmptyState() {
        if (adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        // This is also the end of every network failure path, so it has to stop the refresh and
        // hide the title progress even when the count is unchanged.
        listView.onRefreshComplete();
        adapter.notifyDataSetChanged();
        mTitleLayout.hiddenMiddleProgressView();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadSessions();
        // A successful fetch clears full-screen mode, so after the first load later resumes only
        // read the database.
        if (!loaded || mCorePlatform.isFullScreen(mContext)) {
            loaded = true;
            fetchRemoteSessions();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle turns avatar loading back on and rebinds the rows, while fling and touch scroll
        // turn it off.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                adapter.setScrollIdle(true);
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                adapter.setScrollIdle(false);
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void fetchRemoteSessions() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Each override calls the EmptyCallback version first and then updates the screen.
        builder.setCallback(new RequestExecutor.EmptyCallback() {
            @Override
            public void onStart() {
                super.onStart();
                // The progress shown here is hidden again in updateEmptyState.
                mTitleLayout.showMiddleProgressView(getResString("SessionListFragment_middle_progress_str"));
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                // The current list is kept, and updateEmptyState only ends the refresh and hides
                // the progress.
                updateEmptyState();
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                updateEmptyState();
            }

            @Override
            public void onFail(NetworkResult result) {
                super.onFail(result);
                updateEmptyState();
            }

            @Override
            public void onSuccess(NetworkResult result) {
                // Saves first and then rebuilds from the database, so the list shows what was
                // stored.
                saveSessions(result);
                reloadSessions();
                mCorePlatform.setFullScreen(mContext, false);
            }

            private void saveSessions(NetworkResult result) {
                // reloadSessions, which runs right after, reassigns remoteSessions from the
                // database.
                if(remoteSessions != null) {
                    remoteSessions.clear();
                }
                // The result data is cast to a list of Session, and a null or empty list saves
                // nothing, so earlier stored sessions remain.
                List<Session> sessions = (List<Session>) result.getData();
                if (sessions != null && !sessions.isEmpty()) {
                    ChatDbManager.getInstance(mContext).saveSessions(mCorePlatform.getAccount(mContext), sessions);
                }
            }
        }).setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult onExecuteEvdavanNetworkInterface() {
                // Fetches the sessions for the current account, and the returned result is then
                // routed to one of the callbacks above.
                return new ThemeApi(mContext).fetchSessions(mCorePlatform.getAccount(mContext));
            }
        });

        RequestExecutor.getInstance().execute(mContext, builder.build());
    }

}
