/*
 * Adds pull-to-refresh and load-more to a ListView through two flags, mRefreshing and
 * mLoadingMore, that stay set until the owner calls the matching completion method. While a flag
 * is set, no new refresh or load-more of that kind starts. Touch handling detects the pull. A
 * scroll listener installed in the constructor detects the end of the list and forwards every
 * scroll event to any listener the owner sets.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.util.ActivityThemeUtils;

/**
 * ListView that refreshes when pulled down at its top (the header shows the tips text) and asks
 * for more when scrolled to its last row while more is available (the footer shows while
 * loading). The owner ends each load with onRefreshComplete / onGetMoreComplete.
 */
public class RefreshListView extends ListView {

    public interface RefreshListener {
        void onRefresh();

        void more();
    }

    private static final int PULL_DISTANCE_DP = 60;

    protected RefreshListener mRefreshListener;
    private OnScrollListener mExternalScrollListener;
    protected final TextView mHeaderView;
    protected final TextView mFooterView;
    protected boolean mHasMore;
    protected boolean mRefreshing;
    protected boolean mLoadingMore;
    private float mDownY = -1;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderView = createTipsView(context);
        mFooterView = createTipsView(context);
        mHeaderView.setVisibility(GONE);
        mFooterView.setVisibility(GONE);
        // Added as not selectable, so the tips rows can't be clicked; they stay in the list while
        // hidden, and the header is always position 0.
        addHeaderView(mHeaderView, null, false);
        addFooterView(mFooterView, null, false);
        // This calls super because this class overrides setOnScrollListener to store the owner's
        // listener; calling the override here would only store the internal listener as the
        // external one.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mExternalScrollListener != null) {
                    mExternalScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onListScrolled(firstVisibleItem, visibleItemCount, totalItemCount);
                if (mExternalScrollListener != null) {
                    mExternalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    private TextView createTipsView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.parseColor("#999999"));
        int pad = ActivityThemeUtils.dpToPx(context, 10);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** Asks for more once the last row shows; ChatListView asks at the first row instead. */
    protected void onListScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 rows, header and footer included, a first visible row of 15 and 5 rows
        // visible gives 15 + 5 >= 20, which starts a load; mLoadingMore then blocks repeats from
        // later scroll events.
        if (mHasMore && !mLoadingMore && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startMore();
        }
    }

    protected void startMore() {
        if (mRefreshListener != null) {
            mLoadingMore = true;
            mFooterView.setVisibility(VISIBLE);
            mRefreshListener.more();
        }
    }

    /** A pull down of 60dp at the top refreshes. */
    protected boolean onPulled() {
        if (mRefreshListener == null || mRefreshing) {
            return false;
        }
        mRefreshing = true;
        mHeaderView.setVisibility(VISIBLE);
        mRefreshListener.onRefresh();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture counts only if it starts while position 0, the header, is showing; -1
                // marks a gesture that started further down.
                mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // The pull is measured in pixels from down to up; at density 2, 60dp is 120 px, so
                // a 130 px drag refreshes and a 100 px drag does not.
                if (mDownY >= 0 && getFirstVisiblePosition() == 0
                        && ev.getY() - mDownY > ActivityThemeUtils.dpToPx(getContext(), PULL_DISTANCE_DP)) {
                    onPulled();
                }
                mDownY = -1;
                break;
            default:
                break;
        }
        // The event always reaches the list, so a pull also scrolls it normally.
        return super.onTouchEvent(ev);
    }

    public void setOnRefreshListener(RefreshListener listener) {
        mRefreshListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mExternalScrollListener = listener;
    }

    public void setTipsText(String text) {
        mHeaderView.setText(text);
    }

    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    /**
     * The owner must call this after each onRefresh, or later pulls are ignored.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        mHeaderView.setVisibility(GONE);
    }

    /**
     * Likewise after each more(); until then, reaching the end requests nothing.
     */
    public void onGetMoreComplete() {
        mLoadingMore = false;
        mFooterView.setVisibility(GONE);
    }
}
