/*
 * A horizontal LinearLayout inside the scroll view holds one view per adapter item. setAdapter
 * moves a data set observer onto the new adapter, so any data change rebuilds the row through
 * refreshLayout without scrolling; callers pass true themselves when the end should show.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A row of adapter items that scrolls sideways (the chosen photos). refreshLayout rebuilds the
 * row from the adapter, optionally scrolled to its end; a tap on an item goes to the item click
 * listener.
 */
public class CustomHorizontalView extends HorizontalScrollView {

    private final LinearLayout mContainer;
    private BaseAdapter mAdapter;
    private AdapterView.OnItemClickListener mItemClickListener;
    /**
     * Kept in a field so the same observer can be unregistered from the old adapter.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshLayout(false);
        }
    };

    public CustomHorizontalView(Context context) {
        this(context, null);
    }

    public CustomHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mContainer);
    }

    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        refreshLayout(false);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void refreshLayout(boolean scrollToEnd) {
        // Every item view is rebuilt; getView gets no convert view, so nothing is reused.
        mContainer.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            View item = mAdapter.getView(i, null, mContainer);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        // The listener gets null as the AdapterView and must not depend on that
                        // argument; each item's position is captured when its view is built.
                        mItemClickListener.onItemClick(null, v, position, mAdapter.getItemId(position));
                    }
                }
            });
            mContainer.addView(item);
        }
        if (scrollToEnd) {
            // Posted so the scroll runs after the new children have been laid out.
            post(new Runnable() {
                @Override
                public void run() {
                    fullScroll(FOCUS_RIGHT);
                }
            });
        }
    }
}
