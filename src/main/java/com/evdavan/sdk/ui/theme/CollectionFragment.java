/*
 * Shows the user's collected themes in a pull-to-refresh list, loads them page by page through
 * ThemeApi, opens a theme's detail screen on tap, and deletes an entry after a long-press
 * confirmation. Both task classes work on the one collections list. The adapter receives that list
 * once in onInitData and is redrawn through setData after each change. LoadCollectionTask either
 * replaces the list (refresh) or appends to it, and it records lastId and hasMore for the next
 * page. finishLoading closes whichever spinner was active and shows the empty view from the list's
 * size.
 */
package com.evdavan.sdk.ui.theme;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.ApiResponse;
import com.evdavan.sdk.bean.CollectedTheme;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeListPage;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseTask;
import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_person_theme_listview", type = "id")
    private RefreshListView listView;
    @ViewMapping(str_ID = "lib_no_content_layout", type = "id")
    private View emptyView;

    private ThemeListAdapter adapter;
    /**
     * Single backing list shared by the adapter and both tasks. It is changed in place and never
     * replaced, so the adapter keeps pointing at the same instance.
     */
    private ArrayList<CollectedTheme> collections = new ArrayList<CollectedTheme>();
    /**
     * Collection id of the last loaded item; more() passes it as the page argument of the next
     * request.
     */
    private int lastId;
    /**
     * Set from the server total in onSuccess; more() starts no request while it is false.
     */
    private boolean hasMore;
    /**
     * List position (not collections index) of the row whose delete dialog is open, kept so the
     * dialog can be rebuilt after a configuration change.
     */
    private int selectedPosition = 0;

    @Override
    protected void onInitTitle(boolean back) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("PersonCollectionFragment_1"));
    }

    @Override
    protected void onInitData() {
        adapter = new ThemeListAdapter<CollectedTheme>(mContext, collections);
    }

    @Override
    protected View onInitView(View targetView) {
        View rootView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_person"), null);
        // Fills the @ViewMapping fields from rootView; it must run before bindListeners, which
        // uses listView and so needs it set.
        ViewInjector.inject(this, rootView);
        bindListeners();
        return rootView;
    }

    private void bindListeners() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions run one ahead of list indexes, so position 1 reads
                // collections[0]. Only the theme id and title are copied into a new Theme for the
                // detail screen.
                CollectedTheme data = collections.get(position - 1);
                Theme theme = new Theme();
                theme.setThemeId(data.getThemeId());
                theme.setTitle(data.getTitle());
                Bundle b = new Bundle();
                b.putParcelable("theme", theme);
                switchFragment(ThemeDetailFragment.class, b);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(position);
                // Returning true consumes the long press, so the item click is not also delivered.
                return true;
            }
        });
        listView.setOnRefreshListener(new RefreshListView.RefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh uses the one-argument constructor, so page stays 0.
                new LoadCollectionTask(true).start();
            }

            @Override
            public void more() {
                if (hasMore) {
                    // Example: if the last loaded item has collection id 57, the next request is
                    // getCollections(57, 0).
                    new LoadCollectionTask(false, lastId).start();
                }
            }
        });
    }

    @Override
    protected void onInitRequest() {
        new LoadCollectionTask(true).start();
    }

    private void updateHasMore() {
        listView.setHasMore(hasMore);
    }

    private void confirmDelete(final int position) {
        selectedPosition = position;
        AlertTitleDialog.Builder dialogBuilder = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"));
        dialogBuilder.setAlertMessage(getResString("PersonCollectionFragment_2"));
        dialogBuilder.setNegativeButton(getResString("PersonCollectionFragment_3"),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
        dialogBuilder.setPositiveButton(getResString("PersonCollectionFragment_4"),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NetworkUtil networkUtil = NetworkUtil
                                .getInstance(mContext);
                        if (networkUtil.isNetworkAvailable()) {
                            // Converts the list position to a collections index, using the same
                            // offset of one as the click handler.
                            new DeleteCollectionTask(position - 1).start();
                        }
                    }
                });
        mAlertDialog = dialogBuilder.create();
        mAlertDialog.show();
    }

    private void dismissDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a dialog that is showing is rebuilt. It is dismissed and created again for the same
        // selectedPosition under the new configuration.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            dismissDialog();
            confirmDelete(selectedPosition);
        }
        super.onConfigurationChanged(newConfig);
    }

    private void finishLoading(boolean refresh) {
        if (refresh) {
            listView.onRefreshComplete();
        } else {
            listView.onGetMoreComplete();
        }

        // The empty view appears only when collections has no items after the spinner is closed.
        if (!collections.isEmpty()) {
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the entry at a collections index fixed when the user confirmed, so the list must not
     * shift between confirmation and the response.
     */
    private class DeleteCollectionTask extends BaseTask {

        private int themeIndex;

        private DeleteCollectionTask(int index) {
            super(mContext, getResString("PersonCollectionFragment_8"));
            this.themeIndex = index;
        }

        @Override
        protected ApiResponse request(Object... arg0) {
            ThemeApi api = new ThemeApi(mContext);
            // The theme id, not the collection id, is what identifies the entry to delete.
            return api.deleteCollection(collections.get(themeIndex)
                    .getThemeId());
        }

        @Override
        protected void onSuccess(ApiResponse resp) {
            ToastUtil.show(mContext,
                    getResString("PersonCollectionFragment_9"));
            // The local row is removed only after the server call succeeds. hasMore and lastId are
            // left as they were.
            collections.remove(themeIndex);
            adapter.setData(collections);
            // finishLoading(false) ends the load-more state and re-checks the empty view; for
            // example, deleting the only item shows it.
            finishLoading(false);
        }
    }

    private class LoadCollectionTask extends BaseTask {

        private boolean refresh;
        private int page;

        public LoadCollectionTask(boolean refresh) {
            super(mContext, getResString("PersonCollectionFragment_5"));
            this.refresh = refresh;
            // The empty view is hidden while a load is pending, and finishLoading shows it again
            // if the list is still empty.
            emptyView.setVisibility(View.INVISIBLE);
        }

        public LoadCollectionTask(boolean refresh, int page) {
            super(mContext, getResString("PersonCollectionFragment_5"));
            this.refresh = refresh;
            this.page = page;
            emptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected boolean validate() {
            // On a passing check the matching spinner is closed before returning true. A failing
            // check leaves it as it is.
            if (super.validate()) {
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
        protected ApiResponse request(Object... args) {
            ThemeApi api = new ThemeApi(mContext);
            return api.getCollections(page, 0);
        }

        @Override
        protected void onPostExecute(ApiResponse resp) {
            // hasMore is pushed to the list and the spinner closed after the base post-execute
            // handling returns.
            super.onPostExecute(resp);
            updateHasMore();
            finishLoading(refresh);
        }

        @Override
        protected void onSuccess(ApiResponse resp) {
            if (refresh) {
                // A refresh drops the old rows before the new page is appended.
                collections.clear();
            }
            ThemeListPage last = (ThemeListPage)resp.getData();
            if (last != null) {
                List<CollectedTheme> temp = last.getList();
                if (temp != null && !temp.isEmpty()) {
                    collections.addAll(temp);
                    // lastId moves on only when the page has items, so an empty page leaves the
                    // cursor unchanged.
                    lastId = temp.get(temp.size() - 1).getCollectionId();
                }
                // Example: a total of 25 with 10 rows loaded gives true, and once all 25 are
                // loaded it gives false. A null page leaves hasMore unchanged.
                hasMore = last.getTotal() > collections.size();
            }
            adapter.setData(collections);
        }
    }
}
