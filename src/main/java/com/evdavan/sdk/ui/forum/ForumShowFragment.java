/*
 * Lists forum threads with pull-to-refresh and load-more, and opens the other forum pages from its
 * buttons. onInitData picks the board from the arguments and builds the adapter over the shared
 * themes list; onInitView injects the views and wires the list and buttons; onInitRequest starts
 * the first load. Each LoadThreadsTask fetches one page, from id 0 on refresh or after lastId
 * otherwise, then updates themes, lastId and hasMore before onFinished ends the list's loading
 * state and toggles the empty view.
 */
package com.evdavan.sdk.ui.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.ApiResponse;
import com.evdavan.sdk.bean.SubjectPage;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseTask;
import com.evdavan.sdk.ui.theme.CollectionFragment;
import com.evdavan.sdk.ui.theme.PublishThemeFragment;
import com.evdavan.sdk.ui.theme.SearchThemeFragment;
import com.evdavan.sdk.ui.theme.SubjectFragment;
import com.evdavan.sdk.ui.theme.ThemeDetailFragment;
import com.evdavan.sdk.ui.theme.ThemeListAdapter;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum's home: its threads, newest first, paged by the last thread id, with entries to
 * search, publish, my threads and my collections. forum_show_type "forum_show_customer" shows
 * the customer service board (type 1), anything else the game board (type 0).
 */
public class ForumShowFragment extends BaseFragment {

    /**
     * All mapped fields are filled by ViewInjector.inject in onInitView and are null before that.
     */
    @ViewMapping(str_ID = "lib_person_theme_listview", type = "id")
    private RefreshListView listView;
    @ViewMapping(str_ID = "lib_no_content_layout", type = "id")
    private View emptyView;
    @ViewMapping(str_ID = "lib_forum_search", type = "id")
    private View searchButton;
    @ViewMapping(str_ID = "lib_forum_publish", type = "id")
    private View publishButton;
    @ViewMapping(str_ID = "lib_forum_my_threads", type = "id")
    private View myThreadsButton;
    @ViewMapping(str_ID = "lib_forum_collections", type = "id")
    private View collectionsButton;

    private ThemeListAdapter<Theme> adapter;
    /**
     * Shared by the adapter and every task; changed only in onSuccess.
     */
    private final ArrayList<Theme> themes = new ArrayList<Theme>();
    private int boardType;
    /**
     * Id of the last thread received, sent as the cursor for the next page; a refresh sends 0
     * instead.
     */
    private int lastId;
    /**
     * False until a page arrives; a response with no page leaves it unchanged.
     */
    private boolean hasMore;

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            // e.g. "forum_show_customer" gives 1; any other value, a missing key or no arguments
            // gives 0.
            boardType = "forum_show_customer".equals(getArguments().getString("forum_show_type")) ? 1 : 0;
        }
        adapter = new ThemeListAdapter<Theme>(mContext, themes);
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Passes true whatever was asked, so this page always has a title bar.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString(boardType == 1 ? "lib_forum_customer_title" : "lib_forum_title"));
    }

    @Override
    protected View onInitView(View view) {
        View rootView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_forum_show"), null);
        ViewInjector.inject(this, rootView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position 0 is the list's header row
                if (position >= 1 && position <= themes.size()) {
                    // Reached only for positions 1 to themes.size(); e.g. position 3 opens
                    // themes.get(2), and rows after the last thread are ignored.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("theme", themes.get(position - 1));
                    switchFragment(ThemeDetailFragment.class, bundle);
                }
            }
        });
        listView.setOnRefreshListener(new RefreshListView.RefreshListener() {
            @Override
            public void onRefresh() {
                new LoadThreadsTask(true).start();
            }

            @Override
            public void more() {
                new LoadThreadsTask(false).start();
            }
        });
        searchButton.setOnClickListener(open(SearchThemeFragment.class, null));
        myThreadsButton.setOnClickListener(open(SubjectFragment.class, null));
        collectionsButton.setOnClickListener(open(CollectionFragment.class, null));
        Bundle publishArgs = new Bundle();
        // The board type is handed to the publish page as "fid", so it gets the board shown here.
        publishArgs.putInt("fid", boardType);
        publishButton.setOnClickListener(open(PublishThemeFragment.class, publishArgs));
        return rootView;
    }

    @Override
    protected void onInitRequest() {
        new LoadThreadsTask(true).start();
    }

    /**
     * Builds a listener that opens page with args; the same Bundle object goes with every tap.
     */
    private View.OnClickListener open(final Class<? extends android.support.v4.app.Fragment> page, final Bundle args) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(page, args);
            }
        };
    }

    private class LoadThreadsTask extends BaseTask {
        private final boolean refresh;

        LoadThreadsTask(boolean refresh) {
            // The third argument is true only for a refresh while no threads are shown, e.g. the
            // first load; later pulls and load-more pass false.
            super(mContext, getResString("PersonSubjectFragment_2"), refresh && themes.isEmpty());
            this.refresh = refresh;
        }

        @Override
        protected ApiResponse request(Object... params) {
            // e.g. after a page whose last thread id is 812, load-more requests from 812, while a
            // refresh always starts from 0.
            return new ThemeApi(mContext).getThemes(refresh ? 0 : lastId, boardType);
        }

        @Override
        protected void onSuccess(ApiResponse response) {
            if (refresh) {
                // Cleared only on success, so a failed refresh keeps the old threads on screen.
                themes.clear();
            }
            SubjectPage page = (SubjectPage) response.getData();
            if (page != null) {
                List<Theme> list = page.getThemes();
                if (list != null && !list.isEmpty()) {
                    themes.addAll(list);
                    // lastId moves only when the page has threads; an empty page leaves it and
                    // lets hasMore decide whether more can load.
                    lastId = list.get(list.size() - 1).getThemeId();
                }
                // e.g. total 45 with 40 held gives true; once all 45 are held it gives false.
                hasMore = page.getTotal() > themes.size();
            }
            adapter.setData(themes);
        }

        @Override
        protected void onFinished() {
            // Ends whichever indicator this task's kind started, refresh or load-more.
            if (refresh) {
                listView.onRefreshComplete();
            } else {
                listView.onGetMoreComplete();
            }
            listView.setHasMore(hasMore);
            // INVISIBLE keeps the empty layout's space in the page.
            emptyView.setVisibility(themes.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
