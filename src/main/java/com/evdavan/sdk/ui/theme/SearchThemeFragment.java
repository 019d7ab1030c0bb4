/*
 * Searches themes by keyword and shows the results in a pull-to-refresh list with paging. A search
 * from the keyboard action or the button runs only when the network is available; it resets to
 * page 1 and starts a refreshing SearchTask. Pull-to-refresh repeats page 1, and the list's more
 * callback asks for page + 1. Each task replaces or appends to the shared themes list and updates
 * hasMore from the server total, and then updateList pushes themes into ThemeListAdapter.
 */
package com.evdavan.sdk.ui.theme;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.ApiResponse;
import com.evdavan.sdk.bean.SubjectPage;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.List;

public class SearchThemeFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_goback", type = "id")
    private TextView backView;

    @ViewMapping(str_ID = "lib_search_key", type = "id")
    private EditTextWithClearButton searchInput;

    @ViewMapping(str_ID = "lib_search_result_list", type = "id")
    private RefreshListView resultList;

    @ViewMapping(str_ID = "lib_search_button", type = "id")
    private Button searchButton;

    /**
     * Last page that returned items; more() requests page + 1.
     */
    private int page;

    /**
     * Keyword of the last accepted search, reused by refresh and more.
     */
    private String keyword;

    /**
     * All loaded results in display order. The adapter keeps its own copy, which is updated
     * through setData.
     */
    private List<Theme> themes = new ArrayList<Theme>();
    private ThemeListAdapter adapter;

    /**
     * Set from the server total in each successful task and passed to the list in updateList.
     */
    private boolean hasMore;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);

        mTitleLayout.setTitle(getResString("lib_search"));
    }

    @Override
    protected void onInitData() {
        page = 1;
    }

    @Override
    protected View onInitView(View rootView) {
        View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_theme_search_list", "layout"), null);
        ViewInjector.inject(this, view);
        bindListeners();

        return view;
    }

    @Override
    protected void onInitViewData() {
        searchInput.setHint(getResString("lib_search_key_hint"));
        searchButton.setText(getResString("lib_search"));

    }

    private void bindListeners() {
        searchInput.updateClearDrawable(ResourceUtils.getDrawable(mContext, "lib_clear_search_edit"));
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                        search();
                    }
                }
                // Returns true on every path, so the editor action is always consumed, even when
                // no search runs.
                return true;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    search();
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void search() {
        String key = searchInput.getText().toString().trim();
        // A blank keyword shows a toast and leaves keyword, page and the list unchanged.
        if (!TextUtils.isEmpty(key)) {
            keyword = key;
            page = 1;
            new SearchTask(keyword, page, true).start();
        } else {
            ToastUtil.show(mContext, getResString("SearchThemeFragment_1"));
        }
    }

    private class SearchTask extends BaseTask {

        private String keyword;

        private int page = 1;

        private boolean isRefresh;

        public SearchTask(String keyword, int page, boolean isRefresh) {
            super(mContext, getResString("SearchThemeFragment_2"));
            this.keyword = keyword;
            this.page = page;
            this.isRefresh = isRefresh;
        }

        @Override
        protected boolean validate() {
            boolean isOK = super.validate();
            // When the base validation passes, the list's loading indicator is ended before the
            // request.
            if (isOK) {
                finishLoading();
            }
            return isOK;
        }

        @Override
        protected void onPreExecute() {
            finishLoading();
        }

        protected ApiResponse request(Object... params) {
            return new ThemeApi(mContext).searchThemes(keyword, page, 0);
        }

        @Override
        protected void onSuccess(ApiResponse resp) {
            // A refresh empties the list first, so page 1 replaces the results instead of
            // appending to them.
            if (isRefresh) {
                themes.clear();
            }

            SubjectPage subjectPage = (SubjectPage) resp.getData();

            if (subjectPage != null) {
                List<Theme> data = subjectPage.getThemes();

                if (data != null && !data.isEmpty()) {
                    if (themes == null) {
                        themes = data;
                    } else {
                        themes.addAll(data);
                    }
                    // The outer page moves to this task's page only when items came back. An empty
                    // "more" leaves it unchanged, so the next "more" asks for the same page again.
                    SearchThemeFragment.this.page = page;
                } else {
                    if (isRefresh) {
                        ToastUtil.show(mContext, getResString("SearchThemeFragment_4"));
                    } else {
                        ToastUtil.show(mContext, getResString("SearchThemeFragment_no_more"));
                    }
                }

                // Example: a total of 45 with 40 loaded gives true; once all 45 are loaded it
                // becomes false.
                hasMore = subjectPage.getTotal() > themes.size();
            }
        }

        @Override
        protected void onPostExecute(ApiResponse resp) {
            super.onPostExecute(resp);
            // The keyboard is hidden after every search, whatever the result.
            mInputMethodManager.hideSoftInputFromWindow(searchButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            updateList(isRefresh);
            finishLoading();
        }

        private void finishLoading() {
            if (isRefresh) {
                resultList.onRefreshComplete();
            } else {
                resultList.onGetMoreComplete();
            }
        }
    }

    private void updateList(boolean requestList) {
        // The first call creates the adapter and attaches the click and refresh listeners once;
        // later calls only push hasMore and the current themes.
        if (adapter == null) {
            adapter = new ThemeListAdapter(mContext, themes);
            resultList.setAdapter(adapter);
            resultList.setHasMore(hasMore);

            resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // list positions are shifted by one for the header row
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("theme", themes.get((int) position - 1));
                    switchFragment(ThemeDetailFragment.class, bundle);
                }
            });

            resultList.setOnRefreshListener(new RefreshListView.RefreshListener() {

                @Override
                public void onRefresh() {
                    // Refresh goes back to page 1 with the current keyword.
                    page = 1;
                    new SearchTask(keyword, page, true).start();
                }

                @Override
                public void more() {
                    new SearchTask(keyword, page + 1, false).start();
                }
            });
        } else {
            resultList.setHasMore(hasMore);
            adapter.setData(themes);
            // On a refresh the adapter is also set on the list again, not only given new data.
            if (requestList) {
                resultList.setAdapter(adapter);
            }
        }
    }
}
