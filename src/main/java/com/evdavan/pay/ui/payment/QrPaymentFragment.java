/*
 * createContentView binds the views and makes a pay-mode poller with this fragment as its
 * listener. It then asks, through TaskExecutor, for a square QR image 200 dp wide. A decodable
 * image is shown and starts polling on the order number, while any failure shows the invalid text.
 * Poller states then update the tip and the invalid text. On PAY_COMPLETE, result 2 is set on the
 * PaymentListener and the page goes back. Polling stops when the view is destroyed.
 */
package com.evdavan.pay.ui.payment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.bean.PayEvent;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.bean.QRCodeOrder;
import com.evdavan.pay.network.PayRequest;
import com.evdavan.pay.network.RequestTask;
import com.evdavan.pay.network.TaskExecutor;
import com.evdavan.pay.qrcode.QrCodePoller;
import com.evdavan.pay.ui.BaseFragment;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.util.ViewInjector;

/**
 * Shows the wallet QR code of a cashier order (argument "qr_code_order") and polls it; once paid
 * the cashier closes with result 2.
 */
public class QrPaymentFragment extends BaseFragment implements QrCodePoller.QrLoginListener {

    @ViewMapping(str_ID = "pay_qr_code")
    private ImageView qrCodeView;

    @ViewMapping(str_ID = "pay_qr_code_tip")
    private TextView tipView;

    @ViewMapping(str_ID = "pay_qr_code_invalid")
    private TextView invalidView;

    private QRCodeOrder order;

    private QrCodePoller poller;

    private PaymentListener listener;

    @Override
    protected void initData() {
        if (getArguments() != null) {
            order = getArguments().getParcelable("qr_code_order");
        }
    }

    @Override
    protected View createContentView(View rootView) {
        setTransparentBackground();
        View view = LayoutInflater.from(context).inflate(getLayoutId("pay_fragment_qr_code"),
                contentLayout, false);
        ViewInjector.inject(this, view);
        poller = new QrCodePoller(context, 1);
        poller.setListener(this);
        // 200 dp in pixels, used for both width and height. For example, a density of 2.0 gives
        // 400 px.
        int size = (int) (200 * context.getResources().getDisplayMetrics().density);
        requestQrCode(size);
        return view;
    }

    private void requestQrCode(final int size) {
        TaskExecutor.getInstance().execute(context, new RequestTask.RequestBuilder()
                .setRequest(new TaskExecutor.RequestSupplier() {
                    @Override
                    public PayResponse doRequest() {
                        // Runs off the main thread and needs the qr_code_order argument to have
                        // been read in initData.
                        return new PayRequest(context).requestOrderQrCode(order.getOrderId(), size, size);
                    }
                })
                .setCallback(new TaskExecutor.ResponseCallback<byte[]>() {
                    @Override
                    public void onSuccess(PayResponse<byte[]> response) {
                        // A code-0 answer carries raw image bytes. Bytes that can't be decoded, an
                        // empty body included, give a null bitmap.
                        byte[] bytes = response.getData();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            qrCodeView.setImageBitmap(bitmap);
                            // The order number is what checkQrCode sends as the QR content.
                            poller.startPolling(context, order.getOrderNo());
                        } else {
                            showInvalid("lib_qr_code_fail");
                        }
                    }

                    @Override
                    public void onFailure(PayResponse<byte[]> response) {
                        showInvalid("lib_qr_code_fail");
                    }

                    @Override
                    public void onError() {
                        showInvalid("lib_qr_code_fail");
                    }
                })
                .setLoadingText(getString("lib_pay_loading"))
                .build());
    }

    @Override
    public void onStateChanged(QrCodePoller.QrLoginState state, PayEvent data) {
        switch (state) {
            case WAITING:
                // Hides an invalid notice shown earlier.
                invalidView.setVisibility(View.GONE);
                break;
            case SCANNED:
                tipView.setText(getString("lib_pay_qr_code_scanned"));
                break;
            case EXPIRED:
                showInvalid("lib_qr_code_invalid");
                break;
            case PAY_COMPLETE:
                // The listener must be set by now. The result is set before goBack, so the cashier
                // reports 2.
                listener.setResultCode(2);
                goBack();
                break;
            // A mode-1 poller never reports LOGIN_SUCCESS and never moves to INIT by itself, so
            // nothing happens here.
            default:
                break;
        }
    }

    private void showInvalid(String message) {
        invalidView.setText(getString(message));
        invalidView.setVisibility(View.VISIBLE);
    }

    public void setPaymentListener(PaymentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once polling is stopped, an answer still on its way is dropped in onResult, so no state
        // reaches views that are gone.
        poller.stop();
    }
}
