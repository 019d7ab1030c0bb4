/*
 * Shows the server's pay options in a grid and turns the confirmed choice into an order request.
 * The option list is fetched once and stored in PayCache under CACHE_KEY, so a later opening of
 * the page fills the grid from the cache without a request. A grid tap only marks a position in
 * the adapter. Confirming reads the item at that position and asks createOrder for an order of its
 * type. Every request goes through execute to TaskExecutor, and each success callback puts the
 * order in a Bundle and asks the listener to switch the content page, so setPaymentListener must
 * have been called before an order comes back.
 */
package com.evdavan.pay.ui.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.evdavan.pay.PayCache;
import com.evdavan.pay.bean.EvdavanCoinsOrder;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.bean.PayType;
import com.evdavan.pay.bean.QRCodeDefaultOrder;
import com.evdavan.pay.bean.QRCodeIAPOrder;
import com.evdavan.pay.bean.QRCodeOrder;
import com.evdavan.pay.network.PayRequest;
import com.evdavan.pay.network.RequestTask;
import com.evdavan.pay.network.TaskExecutor;
import com.evdavan.pay.ui.BaseFragment;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.util.ClickChecker;
import com.evdavan.sdk.util.ViewInjector;

import java.util.List;

/**
 * The cashier's first page: the pay options of the server; confirming creates the order of the
 * chosen kind and opens its page (coins 1, IAP 8, the QR wallets otherwise).
 */
public class SelectPayTypeFragment extends BaseFragment {
    /**
     * One key serves both the cache read and the cache write in loadPayTypes, so changing it on
     * one side alone would make the page request the list every time.
     */
    private static final String CACHE_KEY = "payTypes";

    @ViewMapping(str_ID = "pay_type_grid")
    private GridView payTypeGrid;

    @ViewMapping(str_ID = "pay_type_confirm")
    private TextView confirmButton;

    private PayTypeAdapter adapter;

    private PaymentListener listener;

    /**
     * Inflates the layout against contentLayout without attaching it; the returned view is what
     * gets placed. The steps run in this order because the grid and button fields stay null until
     * ViewInjector binds them, and the adapter must be on the grid before loadPayTypes can fill
     * it.
     */
    @Override
    protected View createContentView(View rootView) {
        setTransparentBackground();
        View view = LayoutInflater.from(context).inflate(getLayoutId("pay_fragment_select_pay_type"),
                contentLayout, false);
        ViewInjector.inject(this, view);
        adapter = new PayTypeAdapter(context);
        payTypeGrid.setAdapter(adapter);
        payTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Only marks the choice; nothing is requested until the confirm button is pressed.
                adapter.selectPayType(position);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected position decides the order type. When the adapter yields no item
                // there, the null check ends the click without a request, and isFastClick is only
                // consulted once an item exists.
                PayType payType = (PayType) adapter.getItem(adapter.getSelectedPosition());
                if (payType != null && !ClickChecker.isFastClick()) {
                    createOrder(payType.getType());
                }
            }
        });
        // Runs last, after the adapter is attached, so a cached list shows at once and a fetched
        // one lands in a wired grid.
        loadPayTypes();
        return view;
    }

    @SuppressWarnings("unchecked")
    private void loadPayTypes() {
        // The unchecked cast holds because the write in onSuccess below stores the server's
        // List<PayType> under this key. Any non-null cached list, even an empty one, skips the
        // request.
        List<PayType> cached = (List<PayType>) PayCache.getInstance().get(CACHE_KEY);
        if (cached != null) {
            adapter.setPayTypes(cached);
            return;
        }
        execute(new TaskExecutor.RequestSupplier() {
            @Override
            public PayResponse doRequest() {
                return new PayRequest(context).getPayTypes();
            }
        }, new TaskExecutor.ResponseCallback<List<PayType>>() {
            @Override
            public void onSuccess(PayResponse<List<PayType>> response) {
                // Only a successful answer is cached, so after a failed request the next opening
                // of the page asks the server again.
                PayCache.getInstance().put(CACHE_KEY, response.getData());
                adapter.setPayTypes(response.getData());
            }
        });
    }

    /**
     * Picks the request and the next page by type. Type 1 makes a coins order, passed under
     * "evdavan_coins_order". Type 8 makes an IAP order. Every other value, for example 9, calls
     * createQrCodeOrder(9) and opens the QR_CODE page with a QRCodeOrder(9, data). The IAP and QR
     * orders both go under "qr_code_order" together with the type, which is why type is final and
     * read inside the callbacks.
     */
    private void createOrder(final int type) {
        if (type == 1) {
            execute(new TaskExecutor.RequestSupplier() {
                @Override
                public PayResponse doRequest() {
                    return new PayRequest(context).createCoinsOrder();
                }
            }, new TaskExecutor.ResponseCallback<EvdavanCoinsOrder>() {
                @Override
                public void onSuccess(PayResponse<EvdavanCoinsOrder> response) {
                    Bundle params = new Bundle();
                    params.putParcelable("evdavan_coins_order", response.getData());
                    listener.switchContent(PaymentSimulatorFragment.ContentType.EVDAVAN_COINS, params);
                }
            });
        } else if (type == 8) {
            execute(new TaskExecutor.RequestSupplier() {
                @Override
                public PayResponse doRequest() {
                    return new PayRequest(context).createIapOrder();
                }
            }, new TaskExecutor.ResponseCallback<QRCodeIAPOrder>() {
                @Override
                public void onSuccess(PayResponse<QRCodeIAPOrder> response) {
                    Bundle params = new Bundle();
                    params.putParcelable("qr_code_order", new QRCodeOrder(type, response.getData()));
                    listener.switchContent(PaymentSimulatorFragment.ContentType.IAP, params);
                }
            });
        } else {
            execute(new TaskExecutor.RequestSupplier() {
                @Override
                public PayResponse doRequest() {
                    return new PayRequest(context).createQrCodeOrder(type);
                }
            }, new TaskExecutor.ResponseCallback<QRCodeDefaultOrder>() {
                @Override
                public void onSuccess(PayResponse<QRCodeDefaultOrder> response) {
                    Bundle params = new Bundle();
                    params.putParcelable("qr_code_order", new QRCodeOrder(type, response.getData()));
                    listener.switchContent(PaymentSimulatorFragment.ContentType.QR_CODE, params);
                }
            });
        }
    }

    /**
     * Every request shows the same loading text. The callback is a wildcard, so nothing here
     * checks that the data type the supplier's request returns matches the type the callback
     * expects.
     */
    private void execute(TaskExecutor.RequestSupplier request, TaskExecutor.ResponseCallback<?> callback) {
        TaskExecutor.getInstance().execute(context, new RequestTask.RequestBuilder()
                .setRequest(request)
                .setCallback(callback)
                .setLoadingText(getString("lib_pay_is_requesting_data"))
                .build());
    }

    public void setPaymentListener(PaymentListener listener) {
        this.listener = listener;
    }
}
