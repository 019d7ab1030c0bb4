package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Drop-down list shown under an anchor view (saved accounts, country codes, menus). The list
 * layout is set with setListView: its root is the ListView, or it holds one. A second show call
 * on an open popup hides it.
 */
public class HiddenPopUp {

    private final Context mContext;
    private final PopupWindow mPopupWindow;
    private ListView mListView;
    private ListAdapter mAdapter;
    private AdapterView.OnItemClickListener mItemClickListener;
    private int mWidth;
    private int mHeight;

    public HiddenPopUp(Context context) {
        mContext = context;
        mPopupWindow = new PopupWindow(context);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
    }

    public void setListView(int layoutId) {
        View view = LayoutInflater.from(mContext).inflate(layoutId, null);
        mListView = view instanceof ListView ? (ListView) view : findListView(view);
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mItemClickListener);
        }
        mPopupWindow.setContentView(view);
    }

    private ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setBackground(int drawableId) {
        if (mPopupWindow.getContentView() != null && drawableId != 0) {
            mPopupWindow.getContentView().setBackgroundResource(drawableId);
        }
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mListView != null) {
            mListView.setAdapter(adapter);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
        if (mListView != null) {
            mListView.setOnItemClickListener(listener);
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mPopupWindow.setOnDismissListener(listener);
    }

    /** 0 wraps the content. */
    public void setPopupWindowWidth(int width) {
        mWidth = width;
    }

    /** 0 wraps the content. */
    public void setPopupWindowHeight(int height) {
        mHeight = height;
    }

    private void applySize() {
        mPopupWindow.setWidth(mWidth > 0 ? mWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(mHeight > 0 ? mHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Shows the popup below the anchor, aligned to its left edge, or hides it when open. */
    public void showAndHide(View anchor) {
        if (mPopupWindow.isShowing()) {
            hidePopupWindow();
        } else {
            applySize();
            mPopupWindow.showAsDropDown(anchor);
        }
    }

    /** Shows the popup below the anchor and centred on it, or hides it when open. */
    public void showAndHideInMiddle(View anchor) {
        showAndHideInMiddle(anchor, 0);
    }

    /** Same as showAndHideInMiddle(View), moved yOffset pixels down. */
    public void showAndHideInMiddle(View anchor, int yOffset) {
        if (mPopupWindow.isShowing()) {
            hidePopupWindow();
        } else {
            applySize();
            int xOffset = mWidth > 0 ? (anchor.getWidth() - mWidth) / 2 : 0;
            mPopupWindow.showAsDropDown(anchor, xOffset, yOffset, Gravity.START);
        }
    }

    public void hidePopupWindow() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }
}
