/*
 * Abstract base activity that shows a stack of fragments inside one container view. onCreate runs
 * a fixed order: initData registers the activity with ActivityStackManager, sets up fields and
 * calls the subclass's onInitData; then the theme is applied, a default tab is created, saved
 * state is restored, and the layout is inflated before onInitViews runs. Navigation goes through
 * the current TabEntry's stack of FragmentEntry items: switchFragment pushes, while goBack and
 * removeCurrentFragment pop and show the new top. The back key and activity results are passed to
 * the top fragment. Subclasses can switch to tab mode with initTabs and selectTab, where each tab
 * keeps its own stack.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtils;

import java.util.Objects;
import java.util.Stack;

public abstract class BaseActivity extends FragmentActivity {

    private static final String TAG = "BaseActivity";

    protected Context mContext;

    protected Activity mActivity;

    protected CorePlatform mCorePlatform;

    /**
     * The fragment class shown first. It is set by the subclass in onInitData, can be replaced by
     * restoreData, and is saved in onSaveInstanceState.
     */
    protected Class<? extends Fragment> mFragmentClazz;

    /**
     * Starts empty. restoreData replaces it with the saved bundle, which onSaveInstanceState
     * always writes together with the class.
     */
    protected Bundle mFragmentBundle = new Bundle();

    /**
     * The id of the container that fragments are added into. initViews looks it up as
     * "content_layout"; initTabs overrides it with the tab container id.
     */
    private int mContentViewId;

    /**
     * The tab whose stack all navigation uses. initTabs() sets a default tab with id 0;
     * initTabs(...) sets it to null until selectTab picks a tab.
     */
    private TabEntry mTabLast;

    /**
     * Maps tab ids to their entries. Filled only by addTab in tab mode.
     */
    private SparseArray<TabEntry> mTabs;

    private FragmentManager mFragmentManager;

    private ResizeLayout mRootView;

    private InputMethodManager mInputMethodManager;

    /**
     * While true, a configuration change keeps the current views. When false, they are rebuilt
     * through onInitViews.
     */
    private boolean mIsSameLayoutBetweenLandAndPort = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored by the framework; the screen is rebuilt from the saved
        // fragment class and bundle instead.
        super.onCreate(null);

        // initData has to come first because initConfiguration reads mContext, which initData
        // sets. restoreData runs after the intent has been read, so saved state wins over intent
        // extras. initViews comes last so that onInitViews sees the final class and bundle.
        initData(getIntent());
        initConfiguration();
        initTabs();
        restoreData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("fragmentClazz", mFragmentClazz);
        outState.putBundle("fragmentBundle", this.mFragmentBundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The framework calls this after onCreate, so the fields restored in onCreate are simply
        // set again to the same saved values.
        restoreData(savedInstanceState);
    }

    public View getRootView() {
        return mRootView;
    }

    private void restoreData(Bundle savedInstanceState) {
        // Without the saved key, the values taken from the intent are kept.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("fragmentClazz")) {
            mFragmentClazz = (Class<? extends Fragment>) savedInstanceState.getSerializable("fragmentClazz");
            mFragmentBundle = savedInstanceState.getBundle("fragmentBundle");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's extras are not read, so the fragment that is already shown stays in
        // place.
        super.onNewIntent(intent);
    }

    private void initConfiguration() {
        ActivityThemeUtils.applyFullScreen(this, EvdavanConfig.getInstance().isFullScreenPref(mContext));
        ActivityThemeUtils.applyTheme(this);
    }

    /**
     * Each call resets the resources to a default Configuration, which sets fontScale to 1. For
     * example, with a system font scale of 1.3, text drawn through these resources still uses
     * scale 1.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    private void initData(Intent intent) {
        // Stays registered until onDestroy removes it, or until ActivityStackManager clears it in
        // finishAll or finishLoginActivities.
        ActivityStackManager.getInstance().addActivity(this);
        mContext = this;
        mActivity = this;
        mTabs = new SparseArray<>();
        mFragmentManager = getSupportFragmentManager();
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mCorePlatform = CorePlatform.getMainHandler();
        onInitData(intent);
    }

    /**
     * 初始化数据
     */
    protected void onInitData(Intent intent) {

    }

    private void initTabs() {
        // The default tab has id 0, no tab view and no fragment. Its stack stays empty until the
        // first switchFragment call.
        mTabLast = new TabEntry(0);
    }

    protected int getLayoutId() {
        return ResourceUtils.getLayoutId(this, "lib_activity_base_layout");
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // The layout's root view must be a ResizeLayout; otherwise this cast throws
        // ClassCastException.
        mRootView = (ResizeLayout) getLayoutInflater().inflate(getLayoutId(), null);
        setContentView(mRootView);
        mContentViewId = ResourceUtils.getViewId(this, "content_layout");
        // Subclasses normally call switchFragment here; ActivityContainer pushes its
        // intent-selected fragment.
        onInitViews();
    }

    /**
     * 初始化子视图，在initViews()中调用
     */
    protected abstract void onInitViews();

    /**
     * 切换到指定Fragment，当前Fragment保留在栈中
     */
    protected void switchFragment(Class<? extends Fragment> toFragmentClazz,
                                  Bundle bundle) {
        // Mode 0 pushes on top of the current fragment and removes nothing.
        switchFragment(toFragmentClazz, bundle, 0);
    }

    /**
     * Pops the top fragment with no result. If fragments remain, the new top is resumed and shown;
     * if the stack was already empty, the activity finishes. When the fragment popped is the only
     * one, the activity stays open with nothing left in the stack.
     */
    public void removeCurrentFragment() {
        if (!mTabLast.fragmentStack.isEmpty()) {
            mTabLast.popTop();
            if (!mTabLast.fragmentStack.isEmpty()) {
                mTabLast.deliverResultAndShow(null);
            }
        } else {
            finishSelf();
        }
    }

    /**
     * trueForRemoveCurrent selects the mode: 0 pushes; 1 first removes the current top; 2 first
     * unwinds the stack down to and including an entry of the same class, if one exists. A null
     * class finishes the activity instead.
     */
    protected void switchFragment(Class<? extends Fragment> toFragmentClazz, Bundle bundle, int trueForRemoveCurrent) {
        hiddenInputKeyboard();
        if (toFragmentClazz == null) {
            finishSelf();
        } else {
            mTabLast.switchTo(toFragmentClazz, bundle, trueForRemoveCurrent);
        }
    }

    /**
     * 隐藏输入键盘
     */
    private void hiddenInputKeyboard() {
        // The keyboard is hidden only if the input method is active; otherwise nothing is done.
        if (mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 返回
     */
    public void finishSelf() {
        finish();
    }

    /**
     * Gives the bundle to the fragment below the top through onFragmentResult and shows that
     * fragment. If the stack holds one fragment or none, the activity finishes instead.
     */
    protected void goBack(Bundle bundle) {
        hiddenInputKeyboard();
        mTabLast.popWithResult(bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        float fontScale = newConfig.fontScale;
        // getResources is called only to reset the font scale to 1; its return value is not used.
        if (fontScale != 1) {
            getResources();
        }

        super.onConfigurationChanged(newConfig);
        Logger.logDebug("ConfigurationChanged", "BaseActivity onConfigurationChanged() newConfig="
                + newConfig);
        if (!mIsSameLayoutBetweenLandAndPort) {
            hiddenInputKeyboard();
            // ActivityContainer's onInitViews calls switchFragment, so a rebuild there pushes a
            // new instance of its fragment.
            onInitViews();
        }
    }

    protected void setIsSameLayoutBetweenLandAndPort(boolean mIsSameLayoutBetweenLandAndPort) {
        this.mIsSameLayoutBetweenLandAndPort = mIsSameLayoutBetweenLandAndPort;
    }

    /**
     * 设置全局背景为透明
     */
    public void setBackgroundTransparent() {
        mRootView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK finishes this activity with RESULT_OK and is not passed to the fragment.
        // Other result codes go to the top fragment only when the stack is not empty.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finishSelf();
        } else if (!mTabLast.fragmentStack.isEmpty()) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hiddenInputKeyboard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hiddenInputKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStackManager.getInstance().removeActivity(this);
    }

    @Override
    public void onBackPressed() {
        // The back key is handed to the top fragment's own onBackPressed. The activity finishes
        // only when the stack is empty.
        if (!mTabLast.fragmentStack.isEmpty()) {
            getCurrentFragment().onBackPressed();
        } else {
            finishSelf();
        }
    }

    /**
     * 获取当前Fragment
     */
    protected BaseFragment getCurrentFragment() {
        // The top entry must be a BaseFragment or this cast fails. peek on an empty stack throws
        // EmptyStackException, which is why the callers in this class check emptiness first.
        return (BaseFragment) mTabLast.fragmentStack.peek().fragment;
    }

    /**
     * 设置activity转场动画
     */
    protected void checkOverridePendingTransition(int stranscurr,
                                                  int anotherTranscurr) {
        overridePendingTransition(stranscurr, anotherTranscurr);
    }

    protected void initTabs(int tabsContainerId, int[] tabsId,
                            Class<? extends Fragment>[] tabsFragmentClazz, Bundle[] bundles,
                            View[] tabsView) {
        // The default tab is dropped, so mTabLast stays null until selectTab runs. All four arrays
        // are indexed in parallel with tabsId.
        mContentViewId = tabsContainerId;
        mTabLast = null;
        addTab(tabsId, tabsFragmentClazz, bundles, tabsView);
    }

    private void addTab(int[] tabsId, Class<? extends Fragment>[] tabsFragmentClazz,
                        Bundle[] bundles, View[] tabsView) {
        for (int i = 0; i < tabsId.length; i++) {
            // A new tab creates its first fragment now. A tab id that already exists keeps its
            // stack, takes the new view and is marked for reattach on its next show.
            if (mTabs.get(tabsId[i]) == null) {
                mTabs.put(tabsId[i], new TabEntry(tabsId[i], tabsFragmentClazz[i], bundles[i],
                        tabsView[i], false));
            } else {
                mTabs.get(tabsId[i]).setTabView(tabsView[i]);
                mTabs.get(tabsId[i]).setNeedsReattach(true);
            }
        }
    }

    protected void selectTab(int tabId) {
        TabEntry entry = mTabs.get(tabId);
        // Selecting the tab that is already current does nothing. The swap is committed and
        // executed at once, so the fragment manager matches mTabLast before the method returns.
        if (mTabLast != entry) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if (mTabLast != null) {
                mTabLast.hideFragment(ft);
            }
            entry.showFragment(ft);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
            mTabLast = entry;
        }
    }

    /**
     * Holds one navigation stack. In tab mode it also holds the tab's view, its first fragment
     * class and arguments, and whether its fragment needs a reattach.
     */
    private final class TabEntry {

        private int tabId;

        private Class<? extends Fragment> fragmentClazz;

        private Bundle fragmentArgs;

        private View tabView;

        private boolean needsReattach;

        /**
         * The last element is the visible fragment; each entry pairs a fragment instance with its
         * class's canonical name.
         */
        private Stack<FragmentEntry> fragmentStack = new Stack<TabEntry.FragmentEntry>();

        private TabEntry(int topId) {
            tabId = topId;
        }

        private TabEntry(int topId, Class<? extends Fragment> topFragmentClazz,
                         Bundle topFragmentArgs, View topTabView, boolean reattach) {
            tabId = topId;
            fragmentClazz = topFragmentClazz;
            fragmentArgs = topFragmentArgs;
            tabView = topTabView;
            needsReattach = reattach;
            // The fragment is only created and pushed here; showFragment adds it to the container
            // the first time the tab is selected.
            pushInitialFragment();
        }

        private void pushInitialFragment() {
            FragmentEntry entry = new FragmentEntry();
            entry.tag = fragmentClazz.getCanonicalName();
            entry.fragment = Fragment.instantiate(BaseActivity.this,
                    fragmentClazz.getCanonicalName(), fragmentArgs);
            fragmentStack.push(entry);
        }

        public void setNeedsReattach(boolean needsReattach) {
            this.needsReattach = needsReattach;
        }

        public void setTabView(View tabView) {
            this.tabView = tabView;
        }

        private void showFragment(FragmentTransaction ft) {
            tabView.setSelected(true);
            FragmentEntry topEntry = fragmentStack.peek();
            Fragment fragment = topEntry.fragment;
            // A fragment that is already added is either detached and reattached, which rebuilds
            // its view once after addTab flagged it, or gets onResume called directly; it is then
            // shown. A fragment that is not yet added is added with its class name as tag.
            if (fragment.isAdded()) {
                if (needsReattach) {
                    ft.detach(fragment);
                    ft.attach(fragment);
                    needsReattach = false;
                } else {
                    fragment.onResume();
                }
                ft.show(fragment);
            } else if (!fragment.isAdded()) {
                ft.add(mContentViewId, fragment, topEntry.tag);
            }
        }

        private void hideFragment(FragmentTransaction ft) {
            tabView.setSelected(false);
            // Only called as mTabLast.hideFragment, so mTabLast is this entry. The top fragment is
            // hidden and gets onPause called directly.
            ft.hide(mTabLast.getTopFragment());
            mTabLast.getTopFragment().onPause();
        }

        private Fragment getTopFragment() {
            return fragmentStack.peek().fragment;
        }

        private void switchTo(Class<? extends Fragment> toFragmentClazz, Bundle bundle,
                              int trueForRemoveCurrent) {
            // A new instance is created every time, even when an entry of the same class is
            // already in the stack.
            FragmentEntry currEntry = new FragmentEntry();
            currEntry.fragment = Fragment.instantiate(BaseActivity.this,
                    toFragmentClazz.getCanonicalName(), bundle);
            currEntry.tag = toFragmentClazz.getCanonicalName();
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            // contains and equals compare tags only, so any entry of the same class matches.
            // Example: with stack [A, B, C], switchTo(B, mode 2) pops C and then B, pushes a new
            // B, and leaves [A, B].
            if (trueForRemoveCurrent == 2 && fragmentStack.contains(currEntry)) {
                while (!fragmentStack.empty() && !fragmentStack.peek().equals(currEntry)) {
                    ft.remove(fragmentStack.pop().fragment);
                }
                ft.remove(fragmentStack.pop().fragment);
            }

            // Mode 1 example: [A, B] becomes [A, new] after B is removed. On an empty stack
            // nothing is removed.
            if (trueForRemoveCurrent == 1 && !fragmentStack.empty()) {
                ft.remove(fragmentStack.pop().fragment);
            }

            if (!fragmentStack.empty()) {
                // The previous top gets onPause called directly but is not hidden or removed. The
                // new fragment is added into the same container above it.
                fragmentStack.peek().fragment.onPause();
            }

            ft.add(mContentViewId, currEntry.fragment);

            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
            // The entry is pushed only after the transaction has been executed, so
            // getCurrentFragment returns it from here on.
            fragmentStack.push(currEntry);
        }

        private boolean popWithResult(Bundle bundle) {
            boolean ret = true;
            // With two or more entries, the top is popped and the bundle goes to the one below.
            // With one entry or none, the activity finishes and false is returned; goBack ignores
            // this value.
            if (fragmentStack.size() > 1) {
                popTop();
                deliverResultAndShow(bundle);
            } else {
                finishSelf();
                ret = false;
            }
            return ret;
        }

        private void deliverResultAndShow(Bundle bundle) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            Fragment fm = fragmentStack.peek().fragment;

            // A null bundle, or a fragment that is not a BaseFragment, skips onFragmentResult; the
            // fragment is still resumed and shown.
            if (fm instanceof BaseFragment && null != bundle) {
                BaseFragment bf = (BaseFragment) fm;
                bf.onFragmentResult(bundle);
            }

            fm.onResume();
            ft.show(fm);
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }

        private void popTop() {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            // The entry leaves the stack before the transaction commits; the commit is then
            // executed at once.
            ft.remove(fragmentStack.pop().fragment);
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }

        private final class FragmentEntry {
            private Fragment fragment;

            private String tag;

            @Override
            public boolean equals(Object o) {
                // Two entries are equal when their tags are equal, that is, when their fragments
                // are of the same class, whatever the instances are.
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                FragmentEntry that = (FragmentEntry) o;
                return Objects.equals(tag, that.tag);
            }

            @Override
            public int hashCode() {
                int result = fragment != null ? fragment.hashCode() : 0;
                result = 31 * result + (tag != null ? tag.hashCode() : 0);
                return result;
            }
        }
    }

}
