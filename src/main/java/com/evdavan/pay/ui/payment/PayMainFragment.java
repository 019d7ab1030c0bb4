package com.evdavan.pay.ui.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.evdavan.pay.ui.BaseFragment;

/**
 * The main pay screen: holds the cashier (order summary and the pay options).
 */
public class PayMainFragment extends BaseFragment {
    private FrameLayout container;

    @Override
    protected View createContentView(View rootView) {
        setTransparentBackground();
        container = new FrameLayout(context);
        container.setId(View.generateViewId());
        return container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getChildFragmentManager().findFragmentById(container.getId()) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(container.getId(), new PaymentSimulatorFragment()).commit();
        }
    }
}
