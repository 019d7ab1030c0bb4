/*
 * Shows the coin balance for a pay-by-coins order next to the price to pay, and submits the
 * payment when the user confirms. The order comes in through the fragment arguments in initData;
 * createContentView then builds the views and compares the balance with the price from PayManager.
 * A successful request sets result code 2 on the PaymentListener and leaves through goBack, so
 * setPaymentListener must be called before the user confirms.
 */
package com.evdavan.pay.ui.payment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdavan.pay.PayManager;
import com.evdavan.pay.bean.EvdavanCoinsOrder;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.network.PayRequest;
import com.evdavan.pay.network.RequestTask;
import com.evdavan.pay.network.TaskExecutor;
import com.evdavan.pay.ui.BaseFragment;
import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.version.AnalyticsParams;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.util.ClickChecker;
import com.evdavan.sdk.util.ViewInjector;

public class CoinsPayFragment extends BaseFragment {

    @ViewMapping(str_ID = "pay_current_balance_value")
    private TextView currentBalanceView;

    @ViewMapping(str_ID = "pay_evdavan_coins_balance_status")
    private TextView balanceStatusView;

    @ViewMapping(str_ID = "pay_need_payment_value")
    private TextView needPaymentView;

    @ViewMapping(str_ID = "pay_confirm")
    private TextView confirmButton;

    /**
     * Read from the arguments in initData; when it is null the balance views keep their layout
     * defaults and confirming does nothing.
     */
    private EvdavanCoinsOrder order;

    private PaymentListener listener;

    @Override
    protected void initData() {
        super.initData();
        if (getArguments() != null) {
            // The argument key must match the one the parent uses when it switches to this
            // fragment.
            order = getArguments().getParcelable("evdavan_coins_order");
        }
    }

    @Override
    protected View createContentView(View rootView) {
        // Inflated with no parent, so the parent's layout parameters are not applied until
        // contentLayout adds it.
        View view = LayoutInflater.from(context).inflate(getLayoutId("pay_fragment_evdavan_coins_type"), null);
        // Fills the ViewMapping fields from this view, which must happen before initViews reads
        // them.
        ViewInjector.inject(this, view);
        initViews();
        return view;
    }

    private void initViews() {
        int price = PayManager.getInstance(context).getPrice();
        if (order != null) {
            int value = order.getCoins();
            //得到当前零币值之后，需要显示零币的最新值
            currentBalanceView.setText(String.format(getString("lib_pay_evdavan_coins_value"), value));
            // For example, 50 coins against a price of 60 takes the else branch and disables
            // confirm, while 60 against 60 counts as enough.
            if (value >= price) {
                balanceStatusView.setText(getString("lib_pay_evdavan_coins_balance_enough"));
            } else {
                balanceStatusView.setText(getString("lib_pay_evdavan_coins_balance_not_enough"));
                confirmButton.setEnabled(false);
            }
        }
        // The price always appears, with or without an order.
        needPaymentView.setText(String.format(getString("lib_pay_evdavan_coins_value"), price));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickChecker debounces repeated taps, so a quick second tap does not submit the
                // order twice.
                if (order != null && !ClickChecker.isFastClick()) {
                    submitOrder();
                    Analytics.getInstance().trackEvent(context, "clickEvdavanCoinsConfirmButton", AnalyticsParams.createParams());
                }
            }
        });
    }

    private void submitOrder() {
        RequestTask requestTask = new RequestTask.RequestBuilder()
                .setRequest(new TaskExecutor.RequestSupplier() {
                    @Override
                    public PayResponse<Void> doRequest() {
                        // Runs on the executor's worker and reads the order id from the order that
                        // the click handler checked for null.
                        return new PayRequest(context).payByCoins(order.getOrderId());
                    }
                })
                .setCallback(new TaskExecutor.ResponseCallback<Void>() {
                    @Override
                    public void onSuccess(PayResponse<Void> response) {
                        super.onSuccess(response);
                        // Tells the parent that payment succeeded before leaving the screen; the
                        // parent later passes this code on.
                        listener.setResultCode(2);
                        goBack();
                    }
                })
                .setLoadingText(getString("lib_pay_is_requesting_data"))
                .build();
        TaskExecutor.getInstance().execute(context, requestTask);
    }

    public void setPaymentListener(PaymentListener listener) {
        this.listener = listener;
    }

}
