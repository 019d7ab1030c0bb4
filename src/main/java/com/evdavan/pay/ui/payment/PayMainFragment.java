/*
 * Builds a frame as its content and, only when none is there yet, adds a PaymentSimulatorFragment
 * into it as a child. The container id is generated once and saved, so after re-creation the
 * restored child finds the same container.
 */
package com.evdavan.pay.ui.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.evdavan.pay.ui.BaseFragment;

/**
 * The main pay screen: holds the cashier (order summary and the pay options).
 */
public class PayMainFragment extends BaseFragment {
    private static final String STATE_CONTAINER_ID = "containerId";
    private FrameLayout container;
    private int containerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        containerId = savedInstanceState == null
                ? View.generateViewId() : savedInstanceState.getInt(STATE_CONTAINER_ID);
    }

    @Override
    protected View createContentView(View rootView) {
        setTransparentBackground();
        container = new FrameLayout(context);
        container.setId(containerId);
        return container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checking for an existing child means a restored child is not added a second time.
        if (getChildFragmentManager().findFragmentById(container.getId()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(container.getId(), new PaymentSimulatorFragment()).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CONTAINER_ID, containerId);
    }
}
