/*
 * Overrides the scroll and pull hooks of RefreshListView to load at the top. onListScrolled and
 * onPulled both go through startMoreAtTop, which sets the inherited loading flag and shows the
 * header until onGetMoreComplete hides it again.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Message list: older messages are above, so reaching the first row (or pulling down there when
 * refreshing is off) asks for more, and a scroll by touch is reported so the keyboard can close.
 */
public class ChatListView extends RefreshListView {

    public interface IScrollListener {
        void onScroll();
    }

    private IScrollListener mScrollListener;
    private boolean mRefreshEnable = true;

    public ChatListView(Context context) {
        super(context);
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshEnable(boolean enable) {
        mRefreshEnable = enable;
    }

    public void setScrollListener(IScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onListScrolled(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The list must overflow the screen; without that check a short list resting at row 0
        // would ask for more on every scroll callback.
        if (mHasMore && !mLoadingMore && totalItemCount > visibleItemCount && firstVisibleItem == 0) {
            startMoreAtTop();
        }
    }

    private void startMoreAtTop() {
        if (mRefreshListener != null) {
            // The flag is set before the callback, so scroll events during the load don't call
            // more again.
            mLoadingMore = true;
            mHeaderView.setVisibility(VISIBLE);
            mRefreshListener.more();
        }
    }

    @Override
    protected boolean onPulled() {
        if (mRefreshEnable) {
            return super.onPulled();
        }
        // With refreshing off, a pull asks for more only when more exists and none is loading;
        // otherwise it returns false.
        if (mHasMore && !mLoadingMore) {
            startMoreAtTop();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE && mScrollListener != null) {
            mScrollListener.onScroll();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onGetMoreComplete() {
        super.onGetMoreComplete();
        mHeaderView.setVisibility(GONE);
    }
}
