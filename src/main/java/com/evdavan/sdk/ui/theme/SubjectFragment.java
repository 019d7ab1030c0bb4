/*
 * Lists themes from ThemeApi in a pull-to-refresh list, opens the tapped theme's detail screen,
 * and pages further by the last theme id. LoadSubjectTask replaces or extends the shared themes
 * list in onSuccess. onPostExecute then hands the list to the adapter through refreshView and
 * closes the active spinner. finishLoading picks the refresh or load-more completion call and
 * shows the empty view only for an empty list.
 */
package com.evdavan.sdk.ui.theme;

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
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

public class SubjectFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_person_theme_listview", type = "id")
    private RefreshListView listView;
    @ViewMapping(str_ID = "lib_no_content_layout", type = "id")
    private View emptyView;

    private ThemeListAdapter adapter;

    /**
     * Fixed value sent as the second argument of every getThemes call.
     */
    private final int pageType = -1;

    /**
     * Changed in place by the task, so the adapter built in onInitData keeps showing this same
     * list.
     */
    private ArrayList<Theme> themes = new ArrayList<Theme>();

    /**
     * Theme id of the last loaded theme, used as the cursor for the next page.
     */
    private int lastId;
    private boolean hasMore;

    @Override
    protected void onInitTitle(boolean back) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("PersonSubjectFragment_1"));
    }

    @Override
    protected void onInitData() {
        adapter = new ThemeListAdapter<Theme>(mContext, themes);
    }

    @Override
    protected View onInitView(View targetView) {
        View rootView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_person"), null);
        ViewInjector.inject(this, rootView);
        bindListeners();
        return rootView;
    }

    private void bindListeners() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                // Position 1 maps to themes[0]; the Theme object from the list is put into the
                // bundle unchanged.
                b.putParcelable("theme", themes.get(position - 1));
                switchFragment(ThemeDetailFragment.class, b);
            }
        });
        listView.setOnRefreshListener(new RefreshListView.RefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh uses the one-argument constructor, so lastPageId stays 0.
                new LoadSubjectTask(true).start();
            }

            @Override
            public void more() {
                // Starts a next-page load from lastId each time the list asks for more.
                new LoadSubjectTask(false, lastId).start();
            }
        });
    }

    @Override
    protected void onInitRequest() {
        new LoadSubjectTask(true).start();
    }

    /**
     * Rebinds the adapter to themes and passes hasMore on to the list; called after each load
     * completes.
     */
    public void refreshView() {
        adapter.setData(themes);
        listView.setHasMore(hasMore);
    }

    private void finishLoading(boolean refresh) {
        if (refresh) {
            listView.onRefreshComplete();
        } else {
            listView.onGetMoreComplete();
        }

        if (!themes.isEmpty()) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private class LoadSubjectTask extends BaseTask {

        private boolean refresh;
        private int lastPageId;

        public LoadSubjectTask(boolean refresh) {
            super(mContext, getResString("PersonSubjectFragment_2"));
            this.refresh = refresh;
            emptyView.setVisibility(View.INVISIBLE);
        }

        public LoadSubjectTask(boolean refresh, int lastId) {
            super(mContext, getResString("PersonSubjectFragment_2"));
            this.refresh = refresh;
            lastPageId = lastId;
            emptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected ApiResponse request(Object... arg0) {
            ThemeApi api = new ThemeApi(mContext);
            // Example: after a page ending in theme id 42, a load-more calls getThemes(42, -1),
            // while a refresh calls getThemes(0, -1).
            return api.getThemes(lastPageId, pageType);
        }

        @Override
        protected boolean validate() {
            if (super.validate()) {
                // On a passing check the matching spinner is closed before returning true.
                finishLoading(refresh);
                return true;
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the base pre-execute step without calling super, and closes the matching
            // spinner instead.
            finishLoading(refresh);
        }

        @Override
        protected void onSuccess(ApiResponse resp) {
            if (refresh) {
                // A refresh drops the old rows before the new page is appended.
                themes.clear();
            }
            SubjectPage last = (SubjectPage)resp.getData();
            if (last != null) {
                List<Theme> temp = last.getThemes();
                if (temp != null && !temp.isEmpty()) {
                    themes.addAll(temp);
                    // lastId moves on only when the page has themes, so an empty page keeps the
                    // old cursor.
                    lastId = temp.get(temp.size() - 1).getThemeId();
                }
                // Example: a total of 30 with 20 themes loaded gives true, and 30 loaded gives
                // false. A null page leaves hasMore unchanged.
                hasMore = last.getTotal() > themes.size();
            }
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            super.onPostExecute(result);
            // refreshView runs after the base post-execute handling, so the adapter data and
            // hasMore are updated together.
            refreshView();
            finishLoading(refresh);
        }
    }

}
