/*
 * Base for SDK fragments that wraps each subclass view in a two-layer frame. The outer layer is a
 * root LinearLayout, and it holds a ResizeLayout inflated from a layout chosen by mFragmentFlag.
 * The subclass view from onInitView goes into that frame's content_layout. Hooks run in lifecycle
 * order: onCreate calls onInitData, onCreateView calls onInitTitle, onInitView and onInitViewData,
 * and onActivityCreated calls onInitRequest. On rotation it closes popups, dialogs and the
 * keyboard, and it rebuilds the inner frame when the orientations use different layouts, calling
 * the save and restore hooks around the rebuild. Resources are looked up by name at runtime, while
 * navigation and background changes are passed on to the host BaseActivity.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.ui.theme.PhotoSelector;
import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.ui.view.TitleLayout;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

public abstract class BaseFragment extends Fragment {
  protected static final int SOFT_KEYBOARD_SHOW = 0;
  protected static final int SOFT_KEYBOARD_HIDDEN = 1;
  private static final String LOG_TAG = "BaseFragment";
  /** 大窗体 */
  protected static final int BIG_FRAGMENT_DIALOG = 0;
  /** 小窗体 */
  protected static final int SMALL_FRAGMENT_DIALOG = 1;
  /** 全屏窗体 */
  protected static final int FULL_FRAGMENT_DIALOG = 2;
  /** 小窗体，用于分享窗口*/
  protected static final int SMALL_FRAGMENT_DIALOG_SHARE = 3;
  /** 小窗体，带圆角*/
  protected static final int SMALL_FRAGMENT_DIALOG_CORNERS = 4;
  /** 大窗体，带圆角*/
  protected static final int BIG_FRAGMENT_DIALOG_CORNERS = 5;
  /**
   * Assigned to the host Activity in onCreate. The resource helpers and dialog builders use it, so
   * they must not be called before onCreate.
   */
  public Context mContext;
  protected CorePlatform mCorePlatform;
  protected Activity mActivity;
  protected TitleLayout mTitleLayout;
  /**
   * Outer container inflated from lib_fragment_base. It survives orientation rebuilds, and only
   * its single child is swapped.
   */
  protected LinearLayout mFragmentRootView;
  /**
   * Inner frame chosen by selectFragmentXml; it is replaced when onConfigurationChanged rebuilds
   * the layout.
   */
  protected ResizeLayout mFragmentBaseView;
  protected FrameLayout mContentView;
  protected InputMethodManager mInputMethodManager;
  /**
   * Holds a Configuration.ORIENTATION_* value, set in onCreate and refreshed on each configuration
   * change. updateTitleWidth reads it.
   */
  protected int mOrientation;
  protected PhotoSelector mPhotoSelector;
  protected HiddenPopUp mHiddenMorePopUp;
  protected HiddenPopUp mHiddenSectionPopUp;
  protected AlertTitleDialog mAlertDialog;
  protected AlertTitleDialog mConfirmDialog;
  /**
   * The field defaults to 0, which equals BIG_FRAGMENT_DIALOG, so a subclass that never calls
   * setFragmentSize gets lib_fragment_big.
   */
  protected int mFragmentFlag;
  /**
   * The inflater and container are kept from onCreateView so that onConfigurationChanged can
   * inflate a new frame with the same parent for layout params.
   */
  protected LayoutInflater mInflater;
  protected ViewGroup mContainer;
  /**
   * Starts as true, but onCreate resets it to false after onInitData. Setting it inside onInitData
   * is therefore overwritten; call the setter after super.onCreate returns.
   */
  private boolean mIsSameLayoutBetweenLandAndPort = true;

  /**
   * 设置子类Fragment的在不同显示方式下的显示尺寸<BR>
   * e.g., setFragmentSize(BaseFragment.BIG_FRAGMENT_DIALOG); // 父类中mFragmentFlag初始值为BIG_FRAGMENT_DIALOG
   * 
   * @param flag 显示方式
   */
  protected void setFragmentSize(int flag) {
    // Must be set before onCreateView, for example in onCreate, because selectFragmentXml reads it
    // during inflation. A later change takes effect only at the next rotation rebuild.
    mFragmentFlag = flag;
  }

  /**
   * 子类如果不需要左侧的返回按钮的话要调用这个方法
   */
  protected void hideTitleLeftArrow() {
    // Depends on mTitleLayout, so it is valid only after onCreateView. It replaces the listener
    // that initTitle installs with null.
    mTitleLayout.setReturnListener(null);
  }

  protected void showSolidLine() {
    mTitleLayout.showSolidLine();
  }

  protected void hideSolidLine() {
    mTitleLayout.hideSolidLine();
  }

  /**
   * Maps the flag to a layout name. An unknown value, such as 9, hits the default branch, logs an
   * error and falls back to lib_fragment_small.
   */
  private String selectFragmentXml() {
    String fragmentXml = null;
    switch (mFragmentFlag) {
    case BIG_FRAGMENT_DIALOG:
      fragmentXml = "lib_fragment_big";
      break;
    case SMALL_FRAGMENT_DIALOG:
      fragmentXml = "lib_fragment_small";
      break;
    case FULL_FRAGMENT_DIALOG:
      fragmentXml = "lib_fragment_full";
      break;
    case SMALL_FRAGMENT_DIALOG_SHARE:
      fragmentXml = "lib_fragment_small_share";
      break;
    case SMALL_FRAGMENT_DIALOG_CORNERS:
      fragmentXml = "lib_fragment_small_corners";
      break;
    case BIG_FRAGMENT_DIALOG_CORNERS:
      fragmentXml = "lib_fragment_big_corners";
      break;
    default:
      Log.e(LOG_TAG, "initView: setFragmentSize error, mFragmentFlag is " + mFragmentFlag);
      break;
    }
    if (fragmentXml == null) {
      fragmentXml = "lib_fragment_small";
    }
    return fragmentXml;
  }

  /**
   * 
   * 初始化标题，初始化内容区域
   */
  private View initView(LayoutInflater inflater, ViewGroup container) {
    // attachToRoot is false, so the container only supplies layout params, and the view returned
    // from onCreateView is attached by the fragment manager.
    mFragmentRootView = (LinearLayout) inflater.inflate(getResLayoutId("lib_fragment_base"), container, false);
    // 根据不同的Fragment显示形式选择不同的布局xml
    mFragmentBaseView = (ResizeLayout) inflater.inflate(getResLayoutId(selectFragmentXml()), container, false);
    // Returning true consumes every touch on the frame, so touches inside it do not reach views
    // behind it.
    mFragmentBaseView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
    	  return true;
      }
    });
    mContentView = (FrameLayout) mFragmentBaseView.findViewById(getResViewId("content_layout"));
    mTitleLayout = (TitleLayout) mFragmentBaseView.findViewById(getResViewId("lib_title_layout"));
    // The title is set up before the subclass view, so onInitView can still change it. By default
    // onInitTitle(false) leaves it hidden.
    initTitle();
    // Passes true down, so the host Activity is cast to BaseActivity here, and any other host
    // fails with ClassCastException.
    setBackgroundTransparent();
    // On this first build onInitView receives the outer root view, whereas a rotation rebuild
    // passes the new inner frame.
    View view = onInitView(mFragmentRootView);
    if (view != null) {
      mContentView.removeAllViews();
      mContentView.addView(view);
    }
    if (mFragmentRootView != null) {
      // Clears whatever lib_fragment_base inflated, so the chosen frame becomes the root's only
      // child.
      mFragmentRootView.removeAllViews();
      mFragmentRootView.addView(mFragmentBaseView);
    }
    onInitViewData();
    return mFragmentRootView;
  }

  /**
   * 
   * 初始化标题
   */
  private void initTitle() {
    mTitleLayout.setReturnListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // 标题栏返回按钮点击事件
        onBackPressed();
      }
    });
    updateTitleWidth();
    onInitTitle(false);
  }

  private void updateTitleWidth() {
    // Portrait gets a 160 dp title width, and any other orientation, landscape included, gets 240
    // dp.
    if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
      mTitleLayout.setTitleMaxWidth(ActivityThemeUtils.dpToPx(mContext, 160));
    } else {
      mTitleLayout.setTitleMaxWidth(ActivityThemeUtils.dpToPx(mContext, 240));
    }
  }

  /** 子类可以重载这个方法来实现不同的标题操作 */
  protected void onInitTitle(boolean isShowTitle) {
    // Subclasses override this to show the title, since initTitle always passes false.
    mTitleLayout.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
  }

  protected void setSupportFullScreenStatusBar() {
    setBackgroundWhite();
    // The status bar is adjusted in non-full-screen mode. In full-screen mode it is adjusted only
    // when the device has a navigation bar and the Activity is valid.
    if (!EvdavanConfig.getInstance().isFullScreenPref(mActivity)) {
        StatusBarUtil.adjustStatusBar(mTitleLayout);
    } else if (ActivityThemeUtils.hasNavigationBar(mActivity) && ActivityUtil.isActivityValid((Context) mActivity)) {
        StatusBarUtil.adjustStatusBar(mTitleLayout);
    }
  }

  /** 在onCreate()中调用，子类可重载来初始化数据 */
  protected void onInitData() {
  }

  /** 视图初始化完成后调用 */
  protected void onInitViewData() {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.logVerbose(LOG_TAG, "onCreate");
    // The two fields hold the same Activity: one typed as Context for resources, the other as
    // Activity for window and host calls.
    mContext = getActivity();
    mActivity = getActivity();
    mCorePlatform = CorePlatform.getMainHandler();
    mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    mOrientation = getResources().getConfiguration().orientation;
    // Runs before the layout flag below is reset, so a subclass's
    // setIsSameLayoutBetweenLandAndPort call made here does not last.
    onInitData();
    // 默认不支持，在设置了才支持
    setIsSameLayoutBetweenLandAndPort(false);
  }

  // View 初始化过程实在这里，请重载这个方法来初始化View
  protected abstract View onInitView(View rootView);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The superclass result is ignored, and the view built by initView is what gets returned.
    super.onCreateView(inflater, container, savedInstanceState);
    Logger.logVerbose(LOG_TAG, "onCreateView");
    mInflater = inflater;
    mContainer = container;
    return initView(inflater, container);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Logger.logVerbose(LOG_TAG, "onSaveInstanceState");
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    Logger.logVerbose(LOG_TAG, "onViewStateRestored");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.logVerbose(LOG_TAG, "onActivityCreated");
    // Runs after the view exists, so requests started from onInitRequest can update the views in
    // their callbacks.
    onInitRequest();
  }

  /** 在onActivityCreated()中调用，子类可在此发起网络请求之类的操作 */
  protected void onInitRequest() {
  }

  /** 
   * 横竖屏布局不一样时，在重新初始化视图前调用，子类在需要时重写 
   */
  protected void saveDataBeforeConfigurationChanged() {
    
  }
 
  /**
   * saveDataBeforeConfigurationChanged()对应的恢复方法;
   */
  protected void restoreDataFromLastConfiguration() {
    
  }
  
  /**
   * Called from onDestroy after super.onDestroy and before images are released; it does nothing by
   * default.
   */
  public void onSaveTempData() {

  }
  
  public boolean onRestoreTempData() {
    return false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    onSaveTempData();
    releaseImages();
  }

  /**
   * This class never creates mPhotoSelector; a subclass that assigns one has it released in
   * onDestroy.
   */
  private void releaseImages() {
    if (mPhotoSelector != null) {
      mPhotoSelector.release();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Logger.logDebug("ConfigurationChange", "BaseFragment onConfigurationChanged() newConfig=" + newConfig);
    /** 每次旋转屏幕都记录一次当前的横竖屏方向 */
    mOrientation = newConfig.orientation;
    // Updates the existing title at once. If the layout is then rebuilt, initTitle applies the
    // width again to the new title.
    updateTitleWidth();
    // Both popups and both stored dialogs are closed, so none stays showing across the orientation
    // change.
    if (mHiddenSectionPopUp != null && mHiddenSectionPopUp.isShowing()) {
      mHiddenSectionPopUp.hidePopupWindow();
    }
    if (mHiddenMorePopUp != null && mHiddenMorePopUp.isShowing()) {
      mHiddenMorePopUp.hidePopupWindow();
    }
    if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
      mConfirmDialog.dismiss();
    }
    if (mAlertDialog != null && mAlertDialog.isShowing()) {
      mAlertDialog.dismiss();
    }
    hiddenInputKeyboard();
    // 如果横竖屏的布局不一样就重新初始化视图
    if (!mIsSameLayoutBetweenLandAndPort) {
      // 保存数据，以免丢失
      saveDataBeforeConfigurationChanged();
      // Reuses the inflater and container saved in onCreateView and reads mFragmentFlag again. A
      // size changed since the first build therefore applies here.
      mFragmentBaseView = (ResizeLayout) mInflater.inflate(getResLayoutId(selectFragmentXml()), mContainer, false);
      mFragmentBaseView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	return true;
        }
      });
      mContentView = (FrameLayout) mFragmentBaseView.findViewById(getResViewId("content_layout"));
      mTitleLayout = (TitleLayout) mFragmentBaseView.findViewById(getResViewId("lib_title_layout"));
      initTitle();
      // Here onInitView receives the new inner frame rather than the root, and the returned view
      // replaces the content area.
      View view = onInitView(mFragmentBaseView);
      if (view != null) {
        mContentView.removeAllViews();
        mContentView.addView(view);
      }
      // The root view is kept, and only its child frame is swapped for the newly inflated one.
      if (mFragmentRootView != null) {
        mFragmentRootView.removeAllViews();
        mFragmentRootView.addView(mFragmentBaseView);
      }
      onInitViewData();
      // 恢复数据
      restoreDataFromLastConfiguration();
    }

  }

  /**
   * 提示框
   * 
   * @param text
   * @param listener
   */
  protected void showAlertDialog(String text, View.OnClickListener listener) {
    showAlertDialog(text, listener, null);
  }

  /**
   * 显示提醒对话框
   *
   * @param text
   * @param listener
   * @param cancelListener
   */
  protected void showAlertDialog(String text, View.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // The LibDialog style id is looked up by name; mAlertDialog keeps only the latest dialog,
    // which is the one dismissed on rotation.
    AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"));
    builder.setAlertMessage(text);
    builder.setTypeValue(AlertTitleDialog.TypeValue.ALERT);
    builder.setPositiveButton(getResString("lib_dialog_confirm"), listener);
    mAlertDialog = builder.create();
    mAlertDialog.setOnCancelListener(cancelListener);
    mAlertDialog.show();
  }

  /**
   * 显示提醒对话框
   *
   * @param title
   * @param text
   * @param listener
   */
  protected void showAlertDialog(CharSequence title, String text, View.OnClickListener listener) {
    AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"));
    // Here the title becomes the alert message and text becomes the button label, unlike the
    // two-argument form where text is the message.
    builder.setAlertMessage(title);
    builder.setTypeValue(AlertTitleDialog.TypeValue.ALERT);
    builder.setPositiveButton(text, listener);
    mAlertDialog = builder.create();
    mAlertDialog.show();
  }
  
  /**
   * 确认框，确认后返回
   * 
   * @param text
   */
  protected void showConfirmDialog(String text) {
    // The confirm action calls goBack, which does nothing unless the host is a BaseActivity.
    showConfirmDialog(text, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        goBack();
      }
    });
  }

  /**
   * 确认框
   * 
   * @param text
   * @param listener
   */
  protected void showConfirmDialog(String text, View.OnClickListener listener) {
    AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"));
    builder.setAlertMessage(text);
    builder.setPositiveButton(getResString("lib_dialog_confirm"), listener);
    builder.setNegativeButton(getResString("lib_dialog_cancel"), new View.OnClickListener() {

      @Override
      public void onClick(View v) {

      }
    });
    mConfirmDialog = builder.create();
    mConfirmDialog.show();
  }

  /**
   * 带标题的确认框
   * 
   * @param title
   * @param positiveText
   * @param positiveListener
   * @param negativeText
   * @param negativeListener
   */
  protected void showConfirmDialog(CharSequence title, String positiveText, View.OnClickListener positiveListener,
                                   String negativeText, View.OnClickListener negativeListener) {
    // No type value is set on this builder, unlike the alert variants, which set TypeValue.ALERT.
    AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"));
    builder.setAlertMessage(title);
    builder.setPositiveButton(positiveText, positiveListener);
    builder.setNegativeButton(negativeText, negativeListener);
    mConfirmDialog = builder.create();
    mConfirmDialog.show();
  }

  /**
   * 带标题的确认框
   *
   * @param title
   * @param positiveText
   * @param positiveListener
   * @param negativeText
   * @param negativeListener
   * @param cancelListener
   */
  protected void showConfirmDialog(CharSequence title, String positiveText, View.OnClickListener positiveListener,
                                   String negativeText, View.OnClickListener negativeListener,
                                   DialogInterface.OnCancelListener cancelListener) {
    AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"));
    builder.setAlertMessage(title);
    builder.setPositiveButton(positiveText, positiveListener);
    builder.setNegativeButton(negativeText, negativeListener);
    mConfirmDialog = builder.create();
    // The cancel listener is attached after create and before show; mConfirmDialog is overwritten,
    // so rotation dismisses only the latest confirm dialog.
    mConfirmDialog.setOnCancelListener(cancelListener);
    mConfirmDialog.show();
  }

  /**
   * The title bar's return button routes here through initTitle, so overriding this also changes
   * that button.
   */
  public void onBackPressed() {
    goBack();
  }
  
  protected void goBack() {
    goBack(null);
  }

  protected void goBack(Bundle data) {
    // With a host that is not a BaseActivity, the call is silently ignored and data is dropped.
    if (mActivity instanceof BaseActivity) {
      ((BaseActivity) mActivity).goBack(data);
    }
  }

  protected void finishActivity() {
    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  protected void onFragmentResult(Bundle data) {

  }

  /**
   * Both popups are created lazily with mContext and then reused, and each is toggled against the
   * same anchor view.
   */
  protected void showMenuPopUp(View view) {
    if (mHiddenSectionPopUp == null) {
      mHiddenSectionPopUp = new HiddenPopUp(mContext);
    }
    if (mHiddenMorePopUp == null) {
      mHiddenMorePopUp = new HiddenPopUp(mContext);
    }
    mHiddenSectionPopUp.showAndHide(view);
    mHiddenMorePopUp.showAndHide(view);
  }

  /**
   * 
   * 切换Fragment
   */
  protected void switchFragment(Class<? extends Fragment> mClass, Bundle data) {
    ((BaseActivity) mActivity).switchFragment(mClass, data);
  }
  
  /**
   * 
   * 切换Fragment
   */
  protected void switchFragment(Class<? extends Fragment> mClass, Bundle data, int isTempFragmemt) {
    ((BaseActivity) mActivity).switchFragment(mClass, data, isTempFragmemt);
  }

  protected void hiddenInputKeyboard() {
    // Hides the keyboard using the decor view's window token, so it closes for whatever field has
    // focus in the window. HIDE_NOT_ALWAYS leaves a keyboard that was opened explicitly alone.
    if (getActivity() != null && mInputMethodManager.isActive()) {
      mInputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                                                  InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }
  
  /**
   * getIdentifier returns 0 when no resource of that name and type exists in the app package, so a
   * misspelled name yields id 0 rather than an exception.
   */
  protected int getResId(String name, String type) {
    return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
  }

  protected int getResStyleId(String name) {
    return mContext.getResources().getIdentifier(name, "style", mContext.getPackageName());
  }
  
  /**
   * Despite the name, this returns the dimension value in pixels. For an unknown name the id is 0,
   * and getDimension throws Resources.NotFoundException.
   */
  protected float getResDimenId(String name) {
    return mContext.getResources()
                   .getDimension(mContext.getResources().getIdentifier(name, "dimen", mContext.getPackageName()));
  }

  protected int getResLayoutId(String name) {
    return ResourceUtils.getLayoutId(mContext, name);
  }

  protected int getResDrawableId(String name) {
    return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
  }

  protected int getResViewId(String name) {
    return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
  }

  protected int getResColor(String name) {
	return ResourceUtils.getColorValue(mContext, name);
  }

  protected int getResAnimId(String name) {
    return mContext.getResources().getIdentifier(name, "anim", mContext.getPackageName());
  }

  protected String getResString(String name) {
    return ResourceUtils.getString(mContext, name);
  }

  protected void scrollToTop(final ScrollView scrollView) {
    // Posted on the view's handler to run 500 ms later on the UI thread, then scrolls smoothly to
    // the top.
    scrollView.postDelayed(new Runnable() {

      @Override
      public void run() {
        scrollView.smoothScrollTo(0, 0);
      }
    }, 500);
  }
  
  /** 
   * 标记当前Fragment的布局在横竖屏是否一样，根据情况调用一下setIsSameLayoutBetweenLandAndPort()，横竖屏一样的话传入true；
   * @param isSameLayoutBetweenLandAndPort
   */
  protected void setIsSameLayoutBetweenLandAndPort(boolean isSameLayoutBetweenLandAndPort) {
    // Read only in onConfigurationChanged; true keeps the current views on rotation, and false
    // rebuilds the inner frame.
    this.mIsSameLayoutBetweenLandAndPort = isSameLayoutBetweenLandAndPort;
  }
  
  protected void setBackgroundTransparent() {
    setBackgroundTransparent(true);
  }
  
  protected void setBackgroundNotTransparent() {
    setBackgroundNotTransparent(true);
  }
  
  protected void setBackgroundHalfTransparent() {
    setBackgroundHalfTransparent(true);
  }
  
  protected void setBackgroundWhite() {
    setBackgroundWhite(true);
    // Besides the white fill, this switches the status bar to dark mode.
    StatusBarUtil.setStatusBarDarkMode(mActivity, true);
  }
  
  protected void setBackgroundTransparent(boolean isSettingActivity) {
    // The colors use #AARRGGBB. For example, 00 alpha here is fully transparent, AA is about 67%
    // opaque black, 80 is about 50%, and #FFFFFF is opaque white.
    mFragmentRootView.setBackgroundColor(Color.parseColor("#00555555"));
    mFragmentBaseView.setBackgroundColor(Color.parseColor("#00555555"));
    // Each of the four variants calls BaseActivity.setBackgroundTransparent on the host, whatever
    // color the fragment uses, and the cast requires a BaseActivity host.
    if (isSettingActivity) {
      ((BaseActivity)getActivity()).setBackgroundTransparent();
    }
  }
  
  protected void setBackgroundNotTransparent(boolean isSettingActivity) {
    mFragmentRootView.setBackgroundColor(Color.parseColor("#AA000000"));
    mFragmentBaseView.setBackgroundColor(Color.parseColor("#AA000000"));
    if (isSettingActivity) {
      ((BaseActivity)getActivity()).setBackgroundTransparent();
    }
  }
  
  protected void setBackgroundHalfTransparent(boolean isSettingActivity) {
    mFragmentRootView.setBackgroundColor(Color.parseColor("#80000000"));
    mFragmentBaseView.setBackgroundColor(Color.parseColor("#80000000"));
    if (isSettingActivity) {
      ((BaseActivity)getActivity()).setBackgroundTransparent();
    }
  }
  
  protected void setBackgroundWhite(boolean isSettingActivity) {
    mFragmentRootView.setBackgroundColor(Color.parseColor("#FFFFFF"));
    mFragmentBaseView.setBackgroundColor(Color.parseColor("#FFFFFF"));
    if (isSettingActivity) {
      ((BaseActivity)getActivity()).setBackgroundTransparent();
    }
  }
}
