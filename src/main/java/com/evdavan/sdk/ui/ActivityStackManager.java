/*
 * Process-wide singleton with two jobs: it tracks open activities and it follows the one-click
 * login auth screen (LoginAuthActivity). BaseActivity adds itself in onCreate and removes itself
 * in onDestroy. finishAll and finishLoginActivities first quit the auth page, then finish every
 * tracked activity or only the login ones. registerLifecycleCallbacks must be called for the auth
 * screen to be themed and reported to the listener, and for the created and resumed references to
 * be filled. Both references are weak, so their getters return null once the activity has been
 * collected.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.cmic.sso.sdk.view.LoginAuthActivity;
import com.evdavan.sdk.ui.login.ActivityAuthCode;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.ActivityStartAccount;
import com.evdavan.sdk.ui.login.handler.OneFastLoginHandler;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.EvdavanConfig;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 管理所有活动的{@link Activity}
 */
public class ActivityStackManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ActivityStackManager instance = new ActivityStackManager();

    /**
     * Holds strong references until removeActivity or a finish method drops them. Because it is a
     * set, adding the same activity twice keeps one entry.
     */
    private final HashSet<Activity> activities = new HashSet<>();

    /**
     * LoginAuthActivity lifecycle listener
     */
    public interface AuthActivityListener {
        void onAuthCreated(Activity activity);

        void onAuthResumed(Activity activity);

        void onAuthPaused(Activity activity);

        void onAuthDestroyed(Activity activity);
    }

    /**
     * Only one listener is held: setListener replaces it, and null turns the auth callbacks off.
     */
    private AuthActivityListener listener;

    /**
     * Updated on every resume of any activity in the process, not only tracked ones.
     */
    private WeakReference<Activity> resumedActivity;

    /**
     * Points at the most recently created LoginAuthActivity and is not cleared when that activity
     * is destroyed.
     */
    private WeakReference<Activity> createdActivity;

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        return instance;
    }

    /**
     * 添加Activity
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 关闭所有Activity
     */
    public void finishAll() {
        // The one-click auth screen is quit before anything else is closed. It is skipped if no
        // auth screen was created or it has already been collected.
        if (getCreatedActivity() != null) {
            OneFastLoginHandler.quitAuthPage(getCreatedActivity());
        }

        // The loop runs over a copy, so the set may change while it runs without breaking the
        // iteration.
        for (Activity activity : new HashSet<>(activities)) {
            activity.finish();
        }
        // The set is emptied even though the activities' own onDestroy calls will also try to
        // remove themselves later.
        activities.clear();
    }

    /**
     * 关闭登陆相关Activity
     */
    public void finishLoginActivities() {
        if (getCreatedActivity() != null) {
            OneFastLoginHandler.quitAuthPage(getCreatedActivity());
        }

        // Matches are collected first and removed after the loop, because calling removeActivity
        // inside the iterator loop would change the set under the iterator and throw
        // ConcurrentModificationException. Activities of any other type stay open and tracked.
        HashSet<Activity> toRemove = new HashSet<>();
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (activity instanceof ActivityStartAccount
                    || activity instanceof ActivityLogin
                    || activity instanceof ActivityAuthCode) {
                activity.finish();
                toRemove.add(activity);
            }
        }

        for (Activity activity : toRemove) {
            removeActivity(activity);
        }
    }

    public void registerLifecycleCallbacks(final Context context) {
        // The callbacks are registered on the Application, so they fire for every activity in the
        // process. Calling this twice registers two sets of callbacks.
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                if (activity instanceof LoginAuthActivity) {
                    // Applies the same full-screen preference and theme steps as
                    // BaseActivity.initConfiguration, in the same order.
                    ActivityThemeUtils.applyFullScreen(activity, EvdavanConfig.getInstance().isFullScreenPref(activity));
                    ActivityThemeUtils.applyTheme(activity);

                    // A newer auth activity replaces the older reference. This is the activity
                    // that the finish methods pass to quitAuthPage.
                    createdActivity = new WeakReference<>(activity);
                    if (listener != null) {
                        listener.onAuthCreated(activity);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The translucent status and navigation flags are cleared only on API 21 through
                // 29; other versions and all other activities are left unchanged.
                if (activity instanceof LoginAuthActivity
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The reference is never cleared on pause, so getResumedActivity can return an
                // activity that is no longer in front until it is collected.
                setResumedActivity(activity);

                if (activity instanceof LoginAuthActivity && listener != null) {
                    listener.onAuthResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof LoginAuthActivity && listener != null) {
                    listener.onAuthPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Do nothing
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                // Do nothing
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof LoginAuthActivity && listener != null) {
                    listener.onAuthDestroyed(activity);
                }
            }
        });
    }

    public Activity getResumedActivity() {
        // Returns null both before any resume has been seen and after the referenced activity has
        // been collected.
        return resumedActivity != null ? resumedActivity.get() : null;
    }

    public void setResumedActivity(Activity activity) {
        this.resumedActivity = new WeakReference<>(activity);
    }

    public Activity getCreatedActivity() {
        return createdActivity != null ? createdActivity.get() : null;
    }

    public void setListener(AuthActivityListener listener) {
        this.listener = listener;
    }

}
