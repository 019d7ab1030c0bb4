/*
 * newIntent stores the fragment class as a serializable extra. On first creation, onCreate builds
 * a container, creates that class through its no-argument constructor and adds it. On re-creation,
 * the fragment manager restores the fragment into the same container id, so nothing new is added.
 * A real finish, for any reason, tells PayManager through notifyFinish.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.evdavan.pay.PayManager;
import com.evdavan.sdk.util.Logger;

/**
 * Hosts one pay fragment, named by class in the intent; the intent's extras become its arguments.
 * A fragment's result closes the activity.
 */
public class PayActivity extends FragmentActivity implements FragmentCallback {
    private static final String EXTRA_FRAGMENT = "fragmentClass";
    private static final String STATE_CONTAINER_ID = "containerId";

    private int containerId;

    public static Intent newIntent(Context context, Class<? extends Fragment> fragmentClass) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass);
        if (!(context instanceof Activity)) {
            // An activity started from a non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The generated id is saved and reused, so a restored fragment finds its container again.
        container.setId(savedInstanceState == null
                ? View.generateViewId() : savedInstanceState.getInt(STATE_CONTAINER_ID));
        containerId = container.getId();
        setContentView(container);
        if (savedInstanceState == null) {
            // A missing extra leaves this null, and the cast and newInstance failures are caught
            // below. The activity then logs and closes.
            Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra(EXTRA_FRAGMENT);
            try {
                Fragment fragment = (Fragment) fragmentClass.newInstance();
                // The arguments also include the fragmentClass extra itself.
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
            } catch (Exception e) {
                Logger.logError("PayActivity", "cannot open " + fragmentClass + ": " + e);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CONTAINER_ID, containerId);
    }

    @Override
    public void onFragmentResult(Bundle data) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish notifies; a destroy caused by a configuration change does not.
        if (isFinishing()) {
            PayManager.getInstance(this).notifyFinish();
        }
    }
}
