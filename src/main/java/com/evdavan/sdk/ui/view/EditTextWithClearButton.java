/*
 * The clear icon lives in the right compound-drawable slot. Text changes and focus changes both
 * call refreshClearDrawable, which puts the icon in or takes it out while keeping the other three
 * drawables. onTouchEvent treats a release over that slot as a tap on the icon. No icon appears
 * until updateClearDrawable is called.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon at its right end. The icon shows while the field has focus and
 * text; a tap on it empties the field.
 */
public class EditTextWithClearButton extends EditText {

    private Drawable mClearDrawable;

    public EditTextWithClearButton(Context context) {
        super(context);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithClearButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshClearDrawable();
            }
        });
        // A caller that later sets its own focus listener replaces this one, and the icon then
        // stops following focus.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                refreshClearDrawable();
            }
        });
    }

    public void updateClearDrawable(Drawable drawable) {
        mClearDrawable = drawable;
        if (mClearDrawable != null) {
            // The bounds must be set because setCompoundDrawables draws with the bounds the
            // drawable already has.
            mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        }
        refreshClearDrawable();
    }

    private void refreshClearDrawable() {
        Drawable[] drawables = getCompoundDrawables();
        boolean show = mClearDrawable != null && isFocused() && length() > 0;
        // Slots 0, 1 and 3 are passed back unchanged, so left, top and bottom drawables survive.
        setCompoundDrawables(drawables[0], drawables[1], show ? mClearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // Worked: width 300, right padding 10 and an icon 24 wide give start 266; a release at
            // x 266 or more clears the text and consumes the touch.
            int start = getWidth() - getPaddingRight() - getCompoundDrawables()[2].getBounds().width();
            if (event.getX() >= start) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
