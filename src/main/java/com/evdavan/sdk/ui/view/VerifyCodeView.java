/*
 * Shows a six-box code entry whose real input is one transparent EditText stretched over the
 * boxes, so taps and keyboard input go to the field while the boxes only display its characters.
 * Every text change goes through afterTextChanged into onCodeChanged, which redraws all the boxes
 * and reports the completion state, keeping mWasComplete between calls.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.sdk.util.ActivityThemeUtils;

/**
 * Entry for a six digit verification code: one box per digit over a hidden input field. The
 * listener hears when all digits are typed, and when a full code is shortened again.
 */
public class VerifyCodeView extends FrameLayout {

    public interface InputCompleteListener {
        void inputComplete();

        void invalidContent();
    }

    private static final int CODE_LENGTH = 6;

    private final TextView[] mBoxes = new TextView[CODE_LENGTH];
    private EditText mEditText;
    private InputCompleteListener mListener;
    private boolean mWasComplete;

    public VerifyCodeView(Context context) {
        super(context);
        init(context);
    }

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LinearLayout boxes = new LinearLayout(context);
        boxes.setOrientation(LinearLayout.HORIZONTAL);
        // Each box is 40dp square with 4dp margins on both sides, so the row is 6 × 48dp = 288dp
        // wide; 4dp is also the corner radius.
        int size = ActivityThemeUtils.dpToPx(context, 40);
        int margin = ActivityThemeUtils.dpToPx(context, 4);
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextColor(Color.parseColor("#333333"));
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.WHITE);
            border.setStroke(2, Color.parseColor("#999999"));
            border.setCornerRadius(margin);
            box.setBackground(border);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            boxes.addView(box, params);
            mBoxes[i] = box;
        }
        addView(boxes, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mEditText = new EditText(context);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the input at six characters, so a longer paste is cut and every character has a
        // box.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        mEditText.setBackgroundColor(Color.TRANSPARENT);
        // Transparent text and no cursor leave only the boxes visible, while the field still takes
        // focus and input; added later with match_parent, it lies on top and gets the touches.
        mEditText.setTextColor(Color.TRANSPARENT);
        mEditText.setCursorVisible(false);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onCodeChanged(s.toString());
            }
        });
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void onCodeChanged(String code) {
        for (int i = 0; i < CODE_LENGTH; i++) {
            // Box i shows character i, or is emptied past the end, so deletions clear the trailing
            // boxes.
            mBoxes[i].setText(i < code.length() ? String.valueOf(code.charAt(i)) : "");
        }
        boolean complete = code.length() == CODE_LENGTH;
        if (mListener != null) {
            // Example: typing the sixth digit calls inputComplete; deleting one then calls
            // invalidContent once, and further deletions call nothing until the code is full
            // again. Any change that leaves six characters calls inputComplete again.
            if (complete) {
                mListener.inputComplete();
            } else if (mWasComplete) {
                mListener.invalidContent();
            }
        }
        mWasComplete = complete;
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        mListener = listener;
    }

    public String getEditContent() {
        return mEditText.getText().toString();
    }

    public void clear() {
        // Goes through the text watcher as typing does, so the boxes empty and invalidContent
        // fires if the code was full.
        mEditText.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The field must be disabled too, because disabling this layout does not disable its
        // children.
        mEditText.setEnabled(enabled);
    }
}
