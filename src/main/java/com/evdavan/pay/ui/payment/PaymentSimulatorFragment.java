/*
 * Hosts the payment screen: it shows the role, goods, amount and order number from PayManager, and
 * below them swaps between child fragments for choosing a pay type, QR payment, coins and IAP.
 * Each child is created on first use, given this fragment as its PaymentListener, and shown or
 * hidden within one content area, so children can move to another step through switchContent and
 * report success through setResultCode. When this fragment is destroyed, the last result code goes
 * to PayManager.notifyResult.
 */
package com.evdavan.pay.ui.payment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.PayManager;
import com.evdavan.pay.ui.BaseFragment;
import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.version.AnalyticsParams;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ViewInjector;

public class PaymentSimulatorFragment extends BaseFragment implements PaymentListener {

    public enum ContentType {
        SELECT_PAY_TYPE,
        QR_CODE,
        EVDAVAN_COINS,
        IAP
    }

    @ViewMapping(str_ID = "role_name_value")
    private TextView roleNameView;

    @ViewMapping(str_ID = "commodity_value")
    private TextView commodityView;

    @ViewMapping(str_ID = "amount_value")
    private TextView amountView;

    @ViewMapping(str_ID = "order_num_value")
    private TextView orderNumView;

    @ViewMapping(str_ID = "simulator_close")
    private ImageView closeView;


    /**
     * Each child is kept after first use, so returning to a step reuses that instance and whatever
     * state it holds.
     */
    private SelectPayTypeFragment selectPayTypeFragment;
    private QrPaymentFragment qrCodeFragment;
    private CoinsPayFragment coinsPayFragment;
    private QrCodeFragment iapFragment;
    private Fragment currentFragment;

    /**
     * Stays -1 unless a child calls setResultCode (a paid coins or QR payment sets 2).
     */
    private int resultCode = -1;

    @Override
    protected View createContentView(View rootView) {
        // The root is transparent, so only the simulator layout is drawn over the host.
        setTransparentBackground();
        View view = LayoutInflater.from(context).inflate(getLayoutId("pay_fragment_simulator"),
                contentLayout, false);
        ViewInjector.inject(this, view);
        initViews();
        return view;
    }

    private void initViews() {
        Analytics.getInstance().trackEvent(context, "openPCPayView", AnalyticsParams.createParams());
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon takes the same route as the title bar's return button, to goBack.
                onReturnClicked();
            }
        });

        roleNameView.setText(PayManager.getInstance(context).getRoleName());
        commodityView.setText(PayManager.getInstance(context).getGoodInfo());
        // The price is divided by 100 for display, so 1999 is shown as 19.99.
        float price = (float) PayManager.getInstance(context).getPrice() / 100;
        amountView.setText(String.valueOf(price));
        orderNumView.setText(String.valueOf(PayManager.getInstance(context).getOrderNo()));
        // Starts on pay type selection; the other steps open only through switchContent calls.
        switchContent(ContentType.SELECT_PAY_TYPE, null);
    }

    @Override
    public void switchContent(ContentType type, Bundle params) {
        Fragment to = null;
        switch (type) {
            case SELECT_PAY_TYPE:
                if (selectPayTypeFragment == null) {
                    selectPayTypeFragment = new SelectPayTypeFragment();
                    // This fragment becomes the listener, which gives the child a way to call
                    // switchContent and setResultCode.
                    selectPayTypeFragment.setPaymentListener(this);
                }
                to = selectPayTypeFragment;
                break;

            case QR_CODE:
                if (qrCodeFragment == null) {
                    qrCodeFragment = new QrPaymentFragment();
                    qrCodeFragment.setPaymentListener(this);
                }
                to = qrCodeFragment;
                break;

            case EVDAVAN_COINS:
                if (coinsPayFragment == null) {
                    coinsPayFragment = new CoinsPayFragment();
                    coinsPayFragment.setPaymentListener(this);
                }
                to = coinsPayFragment;
                break;

            case IAP:
                if (iapFragment == null) {
                    // The IAP step uses QrCodeFragment, while the QR_CODE step uses
                    // QrPaymentFragment.
                    iapFragment = new QrCodeFragment();
                    iapFragment.setPaymentListener(this);
                }
                to = iapFragment;
                break;

            default:
                Logger.logError("PaySimulatorFragment", "unsupported content ");
                break;
        }

        if (to != null) {
            // The params replace the target's arguments, and null clears them; children read them
            // in initData.
            to.setArguments(params);
            showFragment(to);
        }
    }

    private void showFragment(Fragment to) {
        // Asking for the fragment already on screen does nothing.
        if (currentFragment != to) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentFragment != null) {
                // The previous child is hidden rather than removed, so it keeps its views and can
                // be shown again.
                transaction.hide(currentFragment);
            }
            currentFragment = to;
            if (!to.isAdded()) {
                // commitAllowingStateLoss lets the switch go through even after the state is
                // saved, at the cost of losing this change if the state is restored.
                transaction.add(getViewId("payment_content_layout"), to).commitAllowingStateLoss();
            } else {
                transaction.show(to).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void setResultCode(int code) {
        resultCode = code;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports once per destroy with -1 or the last code a child set.
        PayManager.getInstance(context).notifyResult(resultCode);
    }
}
