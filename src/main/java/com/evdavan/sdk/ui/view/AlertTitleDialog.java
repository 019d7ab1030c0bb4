/*
 * Builds a no-title dialog that shows an optional title with a divider line, a message and one or
 * two buttons, and uses resource-string defaults for any text left unset. The nested Builder
 * collects settings, passes them to a new dialog through its setters and then calls initView.
 * initView reads those fields once to fill the inflated layout, so setters called after initView
 * change nothing on screen until it runs again. The dialog type decides whether the negative
 * button is shown, and each button click runs its listener, if any, before dismissing. show sizes
 * the window before the base class displays it.
 */
package com.evdavan.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * Every constructor is private, so instances come only from Builder.
 */
public class AlertTitleDialog extends Dialog {

    /**
     * CONFIRM shows both buttons; ALERT hides the negative one and keeps only the positive button.
     */
    public enum TypeValue {
        CONFIRM,
        ALERT
    }

    private final Context mContext;
    private CharSequence mAlertTitle;
    private CharSequence mMessage;
    /**
     * Defaults to CONFIRM; the TypeValue constructors overwrite it after the delegated constructor
     * has run.
     */
    private TypeValue mType = TypeValue.CONFIRM;
    private CharSequence mPositiveButtonText;
    private View.OnClickListener mPositiveButtonListener;
    private CharSequence mNegativeButtonText;
    private View.OnClickListener mNegativeButtonListener;
    /**
     * When set, initView installs this view as the whole content instead of the inflated layout,
     * so the title, message and buttons are not displayed.
     */
    private View mCustomContentView;

    /**
     * Creates an AlertTitleDialog with the default theme.
     */
    private AlertTitleDialog(Context context) {
        super(context);
        // Window features must be requested before content is set; initView calls setContentView
        // later, so requesting here keeps that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
    }

    /**
     * Creates an AlertTitleDialog with a given theme.
     */
    private AlertTitleDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;

    }

    private AlertTitleDialog(Context context, TypeValue typeValue) {
        this(context);
        mType = typeValue;
    }
    private AlertTitleDialog(Context context, int theme, TypeValue typeValue) {
        this(context, theme);
        mType = typeValue;
    }

    public void setAlertTitle(CharSequence title) {
        mAlertTitle = title;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        mPositiveButtonText = text;
        mPositiveButtonListener = listener;
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        mNegativeButtonText = text;
        mNegativeButtonListener = listener;
    }

    public void setCustomContentView(View customContentView) {
        mCustomContentView = customContentView;
    }

    public void initView() {
        // The layout and view ids are resolved from these name strings through ResourceUtils, so
        // each name must exist among the resources.
        View v = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "lib_alert_title_dialog"), null);
        TextView titleText = (TextView) v.findViewById(ResourceUtils.getViewId(mContext, "tv_title"));
        View line = v.findViewById(ResourceUtils.getViewId(mContext, "title_line"));
        TextView msgText = (TextView) v.findViewById(ResourceUtils.getViewId(mContext, "tv_msg"));
        Button pButton = (Button) v.findViewById(ResourceUtils.getViewId(mContext, "positiveButton"));
        Button nButton = (Button) v.findViewById(ResourceUtils.getViewId(mContext, "negativeButton"));
        // For ALERT the negative button is removed from layout and the positive button's left
        // margin is cleared. The margin is changed on the button's own params object, which takes
        // effect when the view is laid out.
        if (mType == TypeValue.ALERT) {
            nButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pButton.getLayoutParams();
            layoutParams.leftMargin = 0;
        }
        if (titleText != null) {
            // A null title hides both the title and its divider line; an empty but non-null title
            // still shows them.
            if (mAlertTitle != null) {
                titleText.setText(mAlertTitle);
                titleText.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }
        }
        if (msgText != null) {
            // A null message falls back to a string resource, and the same null-means-default rule
            // holds for both button texts below.
            if (mMessage != null) {
                msgText.setText(mMessage);
            } else {
                msgText.setText(ResourceUtils.getString(mContext, "lib_alert_dialog_msg"));
            }
        }
        if (pButton != null) {
            if (mPositiveButtonText != null) {
                pButton.setText(mPositiveButtonText);
            } else {
                pButton.setText(ResourceUtils.getString(mContext, "lib_alert_dialog_positive_text"));
            }
            // Clicking always dismisses after the optional listener returns, so a listener cannot
            // keep the dialog open.
            pButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPositiveButtonListener != null) {
                        mPositiveButtonListener.onClick(v);
                    }
                    dismiss();
                }
            });
        }
        if (nButton != null) {
            if (mNegativeButtonText != null) {
                nButton.setText(mNegativeButtonText);
            } else {
                nButton.setText(ResourceUtils.getString(mContext, "lib_alert_dialog_negative_text"));
            }
            nButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mNegativeButtonListener != null) {
                        mNegativeButtonListener.onClick(v);
                    }
                    dismiss();
                }
            });
        }
        // Builder passes its custom view here even when it is null, and null selects the inflated
        // layout.
        if (mCustomContentView != null) {
            setContentView(mCustomContentView);
        } else {
            setContentView(v);
        }
    }

    @Override
    public void show() {
        // Window attributes are set before super.show, so the first display already uses the
        // centered, reduced width.
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display d = manager.getDefaultDisplay(); // 默认显示器
        // Width is 80% of the default display width, truncated: a 1080-pixel-wide display gives
        // 864 pixels, while height wraps the content.
        lp.width = (int)(d.getWidth() * 0.8); // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);

        ActivityThemeUtils.applyTheme(this);
        super.show();
    }


    /**
     * Stores settings until create and keeps the last dialog it created so that its own dismiss
     * method can close it.
     */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private TypeValue mTypeValue = TypeValue.CONFIRM;
        private CharSequence mPositiveText;
        private View.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private View.OnClickListener mNegativeListener;
        /**
         * Stays 0 with the single-argument constructor; create treats only positive values as a
         * theme resource.
         */
        private int mResStyleId;
        private View mCustomContentView;
        private AlertTitleDialog mDialog;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder(Context context, int resStyleId) {
            mContext = context;
            mResStyleId = resStyleId;
        }

        public Builder setAlertTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setAlertMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setTypeValue(TypeValue typeValue) {
            mTypeValue = typeValue;
            return this;
        }

        public AlertTitleDialog create() {
            AlertTitleDialog dialog = null;
            // A zero or negative style id selects the default-theme constructor; for example, new
            // Builder(ctx) leaves 0 and uses the default theme.
            if (0 < mResStyleId) {
                dialog = new AlertTitleDialog(mContext, mResStyleId, mTypeValue);
            } else {
                dialog = new AlertTitleDialog(mContext, mTypeValue);
            }
            // All settings are copied before initView, because initView reads them only once when
            // it builds the views.
            dialog.setAlertTitle(mTitle);
            dialog.setMessage(mMessage);
            // Touches outside the dialog window do not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setNegativeButton(mNegativeText, mNegativeListener);
            dialog.setPositiveButton(mPositiveText, mPositiveListener);
            dialog.setCustomContentView(mCustomContentView);
            dialog.initView();
            // Only the most recent dialog is remembered; calling create twice leaves the first one
            // unreachable from Builder.dismiss.
            mDialog = dialog;
            return dialog;
        }

        public AlertTitleDialog show() {
            AlertTitleDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * Does nothing if neither create nor show has been called yet.
         */
        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

        /**
         * Must be called before create or show to take effect, since create copies it into the
         * dialog; unlike the other setters it does not return the Builder.
         */
        public void setCustomContentView(View customContentView) {
            mCustomContentView = customContentView;
        }

    }
}
