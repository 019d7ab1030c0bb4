/*
 * Builds a fixed-height title bar in code and offers setters that fill in text, attach click
 * listeners and switch children between visible and gone. Every constructor calls init, which
 * creates all children once and places them with RelativeLayout rules; onMeasure then forces the
 * bar height. The middle slot holds either the title or a progress row, swapped by
 * showMiddleProgressView and hiddenMiddleProgressView. The right edge holds a close button and a
 * text button.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.util.ActivityThemeUtils;

/**
 * Title bar of the SDK screens: a return arrow on the left, the title in the middle (or a small
 * progress with a text while loading), a close button or a text button on the right and a solid
 * line at the bottom. The children are built in code, so the bar needs no layout of its own.
 */
public class TitleLayout extends RelativeLayout {

    private TextView mReturnView;
    private TextView mTitleView;
    private LinearLayout mProgressLayout;
    private TextView mProgressText;
    private TextView mCloseView;
    private TextView mRightView;
    private View mSolidLine;
    private int mBarHeight;

    public TitleLayout(Context context) {
        super(context);
        init(context);
    }

    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int pad = ActivityThemeUtils.dpToPx(context, 12);
        // Stored for onMeasure; 48dp is 144 px at density 3.
        mBarHeight = ActivityThemeUtils.dpToPx(context, 48);

        // The return arrow starts visible, with no listener until setReturnListener is called.
        mReturnView = createButton(context, "\u2190", pad);
        LayoutParams returnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        returnParams.addRule(ALIGN_PARENT_LEFT);
        returnParams.addRule(CENTER_VERTICAL);
        addView(mReturnView, returnParams);

        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.parseColor("#333333"));
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centred on the whole bar rather than between the side buttons, so a long title can reach
        // under them unless setTitleMaxWidth limits it.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitleView, titleParams);

        mProgressLayout = new LinearLayout(context);
        mProgressLayout.setOrientation(LinearLayout.HORIZONTAL);
        mProgressLayout.setGravity(Gravity.CENTER_VERTICAL);
        int size = ActivityThemeUtils.dpToPx(context, 18);
        mProgressLayout.addView(new ProgressBar(context), new LinearLayout.LayoutParams(size, size));
        mProgressText = new TextView(context);
        mProgressText.setTextColor(Color.parseColor("#333333"));
        mProgressText.setPadding(pad / 2, 0, 0, 0);
        mProgressLayout.addView(mProgressText);
        mProgressLayout.setVisibility(GONE);
        // A copy of the title's params gives the progress row the same centred place, so the two
        // can swap without anything moving.
        addView(mProgressLayout, new LayoutParams(titleParams));

        mCloseView = createButton(context, "\u00D7", pad);
        mCloseView.setVisibility(GONE);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        closeParams.addRule(CENTER_VERTICAL);
        addView(mCloseView, closeParams);

        // Shares the right edge with the close button and, being added later, is drawn above it
        // when both show; its 14sp size replaces createButton's 20sp.
        mRightView = createButton(context, "", pad);
        mRightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mRightView.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        rightParams.rightMargin = pad;
        addView(mRightView, rightParams);

        mSolidLine = new View(context);
        mSolidLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
        // The line is 1 px high at any density.
        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lineParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mSolidLine, lineParams);
    }

    /** The bar is always 48dp high, below any top padding (a status bar). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is replaced by an exact one, so wrap_content or match_parent in
        // a layout has no effect on height; width is measured as given. Example: at density 3 with
        // 60 px top padding the bar is 144 + 60 = 204 px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mBarHeight + getPaddingTop(), MeasureSpec.EXACTLY));
    }

    /**
     * Side buttons use 20sp dark text, centred and padded horizontally so the touch area is wider
     * than the glyph.
     */
    private TextView createButton(Context context, String text, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor("#333333"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, 0, pad, 0);
        return view;
    }

    /** A null listener hides the return arrow. */
    public void setReturnListener(OnClickListener listener) {
        mReturnView.setOnClickListener(listener);
        mReturnView.setVisibility(listener != null ? VISIBLE : GONE);
    }

    /** A null listener hides the close button. */
    public void setCloseListener(OnClickListener listener) {
        mCloseView.setOnClickListener(listener);
        mCloseView.setVisibility(listener != null ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setTitleMaxWidth(int maxWidth) {
        mTitleView.setMaxWidth(maxWidth);
    }

    public void showSolidLine() {
        mSolidLine.setVisibility(VISIBLE);
    }

    public void hideSolidLine() {
        mSolidLine.setVisibility(GONE);
    }

    /**
     * Hides the title and shows the spinner with the given text in its place until
     * hiddenMiddleProgressView is called.
     */
    public void showMiddleProgressView(String text) {
        mProgressText.setText(text);
        mTitleView.setVisibility(GONE);
        mProgressLayout.setVisibility(VISIBLE);
    }

    public void hiddenMiddleProgressView() {
        mProgressLayout.setVisibility(GONE);
        mTitleView.setVisibility(VISIBLE);
    }

    public void setRightText(String text) {
        mRightView.setText(text);
        // Each right-button setter except the colour, size and enable setters makes the button
        // visible; no method of this class hides it again.
        mRightView.setVisibility(VISIBLE);
    }

    public void setRightListener(OnClickListener listener) {
        mRightView.setOnClickListener(listener);
        mRightView.setVisibility(VISIBLE);
    }

    public void setRightTextViewColor(int color) {
        mRightView.setTextColor(color);
    }

    public void setRightTextViewDrawable(int drawableId) {
        mRightView.setBackgroundResource(drawableId);
        mRightView.setVisibility(VISIBLE);
    }

    public void setRightTextViewSize(int width, int height) {
        // The cast holds because init added the view with RelativeLayout params; width and height
        // are in pixels or the LayoutParams constants.
        LayoutParams params = (LayoutParams) mRightView.getLayoutParams();
        params.width = width;
        params.height = height;
        mRightView.setLayoutParams(params);
    }

    public void setRightTextViewEnable(boolean enable) {
        mRightView.setEnabled(enable);
        // Disabling also dims the button to half opacity, because its plain text colour has no
        // disabled state.
        mRightView.setAlpha(enable ? 1f : 0.5f);
    }
}
