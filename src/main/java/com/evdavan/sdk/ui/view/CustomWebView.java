/*
 * onTouchEvent follows one gesture from down to up. The down keeps its x only if it lies within
 * the go-back width, each move notifies the scroll listener, and the up decides whether to go
 * back. Every event is still passed on to the WebView.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView of the thread page. A swipe to the right that starts within the go-back width from the
 * left edge asks the listener to leave the page; any drag is reported to the scroll listener.
 */
public class CustomWebView extends WebView {

    public interface IGoBackListener {
        void finish();
    }

    public interface IScrollListener {
        void onScroll();
    }

    private IGoBackListener mGoBackListener;
    private IScrollListener mScrollListener;
    private int mGoBackWidth;
    /**
     * -1 means the current gesture did not start near the left edge; it is reset after every up.
     */
    private float mDownX = -1;
    private float mDownY;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGoBackListener(IGoBackListener listener) {
        mGoBackListener = listener;
    }

    public void setScrollListener(IScrollListener listener) {
        mScrollListener = listener;
    }

    /**
     * With the default 0, only a down at x 0 qualifies, and any rightward distance then counts.
     */
    public void setGobackWidth(int width) {
        mGoBackWidth = width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX() <= mGoBackWidth ? event.getX() : -1;
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mScrollListener != null) {
                    mScrollListener.onScroll();
                }
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                // Worked: width 40, down at x 20, up at x 120 with y moved 30 gives dx 100, which
                // is over 40, and 30 is under 50, so finish runs; a y move of 60 would not.
                if (mDownX >= 0 && dx > mGoBackWidth && Math.abs(event.getY() - mDownY) < dx / 2
                        && mGoBackListener != null) {
                    mGoBackListener.finish();
                }
                mDownX = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
