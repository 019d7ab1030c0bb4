/*
 * Builds the shared screen frame for payment fragments: a resizable root layout with a title bar,
 * which starts hidden, and a content area that each subclass fills through createContentView. The
 * lifecycle drives the order of setup: onCreate stores the activity and the input method manager
 * and runs initData, and onCreateView then inflates the frame, wires the title bar and adds the
 * subclass content. It also offers helpers for alert dialogs, hiding the keyboard, and looking up
 * resources by name. Results go back to the host activity through FragmentCallback.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.ui.view.TitleLayout;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtils;

public abstract class BaseFragment extends Fragment {
    /**
     * Set in onCreate to the same activity as the activity field, so it is null before onCreate
     * runs and every resource lookup below depends on it.
     */
    protected Context context;
    protected Activity activity;
    protected ResizeLayout rootLayout;
    protected FrameLayout contentLayout;
    protected TitleLayout titleLayout;
    /**
     * Holds the most recent dialog from createDialog, so onConfigurationChanged can show it again
     * after a rotation.
     */
    protected AlertTitleDialog dialog;
    protected InputMethodManager inputMethodManager;

    /**
     * Starts true and nothing in this class sets it to false, so the reload branch in
     * onConfigurationChanged runs only if it is changed.
     */
    private boolean viewCreated = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logVerbose("BaseFragment", "onCreate");
        context = getActivity();
        activity = getActivity();
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs before any view exists, which lets subclasses read their arguments here and use
        // them when createContentView builds the views.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.logVerbose("BaseFragment", "onCreateView");
        // Fills rootLayout, contentLayout and titleLayout; the method then returns rootLayout,
        // which is the whole frame rather than only the subclass content.
        initContentView(inflater, container);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logVerbose("BaseFragment", "onActivityCreated");
    }


    private void initContentView(LayoutInflater inflater, ViewGroup container) {
        // The layout ids are looked up by name, and getIdentifier returns 0 when no resource has
        // that name.
        rootLayout = (ResizeLayout) inflater.inflate(getLayoutId("pay_fragment_base_layout"), container, false);
        contentLayout = (FrameLayout) rootLayout.findViewById(getViewId("content_layout"));
        titleLayout = (TitleLayout) rootLayout.findViewById(getViewId("title_layout"));
        // Runs before createContentView, so subclasses can change the title bar in
        // onTitleLayoutReady before their content is added.
        initTitleLayout();
        View contentView = createContentView(rootLayout);
        if (contentView != null) {
            // A null content view leaves whatever the base layout already put in contentLayout;
            // otherwise that is cleared and replaced.
            contentLayout.removeAllViews();
            contentLayout.addView(contentView);
        }
    }

    private void initTitleLayout() {
        titleLayout.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReturnClicked();
            }
        });
        // Hidden by default; a subclass must make it visible itself, for example in
        // onTitleLayoutReady.
        titleLayout.setVisibility(View.GONE);
        onTitleLayoutReady(titleLayout);
    }

    protected void initData() {

    }

    protected void onTitleLayoutReady(TitleLayout titleLayout) {

    }

    protected void onReloadView() {

    }

    protected void onAfterReload() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismissing and showing again redraws the dialog for the new configuration, and only a
        // dialog that is showing is affected.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.show();
        }
        hideSoftInput();
        // When this branch runs, the content is rebuilt in three steps: onReloadView, then a fresh
        // createContentView into the same contentLayout, then onAfterReload.
        if (!viewCreated) {
            onReloadView();
            View contentView = createContentView(rootLayout);
            if (contentView != null) {
                contentLayout.removeAllViews();
                contentLayout.addView(contentView);
            }
            onAfterReload();
        }
    }

    abstract protected View createContentView(View rootView);

    protected void hideSoftInput() {
        // getActivity is null once the fragment is detached, and isActive avoids asking to hide a
        // keyboard that is not in use.
        if (getActivity() != null && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void setTransparentBackground() {
        // The alpha byte 00 makes the root fully transparent, so the content of the host shows
        // through around the subclass layout.
        rootLayout.setBackgroundColor(Color.parseColor("#00555555"));
    }

    protected void showConfirmDialog(String information, View.OnClickListener listener) {
        // The negative button gets its text but no listener.
        showDialog(information, getString("pay_alert_dialog_positive_text"), listener,
                getString("pay_alert_dialog_negative_text"), null);
    }

    protected void showSingleDialog(String information, View.OnClickListener listener) {
        // A null negative text and listener give a dialog with only the positive button.
        showDialog(information, getString("pay_alert_dialog_positive_text"), listener, null, null);
    }

    protected void showDialog(String info, String positText, View.OnClickListener positiveListener, String negativeText,
                              View.OnClickListener negativeListener) {
        Dialog dialog = createDialog(info, positText, positiveListener, negativeText, negativeListener);
        dialog.show();
    }

    protected Dialog createDialog(String info, String positText, View.OnClickListener positiveListener, String negativeText,
                                  View.OnClickListener negativeListener) {
        // The style is found by name, so a missing PayDialog style gives id 0 to the builder.
        AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(context, getStyleId("PayDialog"));
        builder.setAlertMessage(info);
        builder.setPositiveButton(positText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        // Kept in the field as well as returned, which is how onConfigurationChanged finds it
        // later.
        dialog = builder.create();
        // Only the buttons close the dialog; touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void onReturnClicked() {
        // Also reached from the title bar's return button through the listener set in
        // initTitleLayout.
        goBack();
    }

    protected void goBack() {
        // Passes a null bundle, so the host gets a result with no data.
        finishWithResult(null);
    }

    protected void finishWithResult(Bundle data) {
        FragmentCallback callback;
        // If the host activity does not implement FragmentCallback, nothing happens and the
        // fragment stays on screen.
        if (activity instanceof FragmentCallback) {
            callback = (FragmentCallback) activity;
            callback.onFragmentResult(data);
        }
    }

    protected void onResultReceived(Bundle data) {
    }

    /**
     * finish所在activity
     */
    protected void finishActivity() {
        // getActivity returns null after detach, in which case nothing is finished.
        if (getActivity() != null)
            getActivity().finish();
    }

    protected int getResourceId(String name, String type) {
        // Returns 0 when no resource of that name and type exists in the app's package; the typed
        // helpers below do the same lookup with a fixed type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    protected int getStyleId(String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    protected int getLayoutId(String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    protected int getDrawableId(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    protected int getViewId(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    protected String getString(String name) {
        return ResourceUtils.getString(context, name);
    }
}
