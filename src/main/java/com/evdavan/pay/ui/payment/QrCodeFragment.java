/*
 * Shows a QR code for an IAP order and follows its state until payment finishes. initData takes
 * the order from the arguments, and initViews tracks an analytics event, fills in the tips and
 * starts loading. The image is requested at the QR view's laid-out size, and only once the
 * returned bytes decode does it show the code, register itself as the poller's listener and start
 * polling. State changes from the poller then switch the screen between waiting, expired, scanned
 * and paid, and the poller stops when the view is destroyed.
 */
package com.evdavan.pay.ui.payment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.PayManager;
import com.evdavan.pay.bean.PayEvent;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.bean.QRCodeOrder;
import com.evdavan.pay.network.PayRequest;
import com.evdavan.pay.network.RequestTask;
import com.evdavan.pay.network.TaskExecutor;
import com.evdavan.pay.qrcode.QrCodePoller;
import com.evdavan.pay.ui.BaseFragment;
import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.version.AnalyticsParams;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

public class QrCodeFragment extends BaseFragment implements QrCodePoller.QrLoginListener {

    @ViewMapping(str_ID = "lib_pay_qr_code")
    ImageView qrCodeView;
    @ViewMapping(str_ID = "lib_pay_qr_code_layout")
    ViewGroup qrCodeLayout;
    @ViewMapping(str_ID = "lib_pay_qr_code_invalid")
    ViewGroup invalidLayout;
    @ViewMapping(str_ID = "lib_pay_qr_code_tip1")
    TextView tip1View;
    @ViewMapping(str_ID = "lib_pay_qr_code_tip2")
    TextView tip2View;
    @ViewMapping(str_ID = "lib_pay_qr_code_invalid_tips")
    TextView invalidTipsView;
    @ViewMapping(str_ID = "lib_pay_qr_code_scanned_layout")
    ViewGroup scannedLayout;

    /**
     * Must be present in the arguments, because initViews and the image request read it without
     * checking for null.
     */
    private QRCodeOrder order;

    private QrCodePoller poller;

    private PaymentListener listener;

    @Override
    protected void initData() {
        super.initData();
        if (getArguments() != null) {
            order = getArguments().getParcelable("qr_code_order");
        }
    }

    @Override
    protected View createContentView(View rootView) {
        setTransparentBackground();
        // Inflated with contentLayout as the parent only for layout parameters, and not attached;
        // the base class adds it.
        View layout = activity.getLayoutInflater().inflate(getLayoutId("pay_fragment_iap_qr_code"),
                contentLayout, false);
        ViewInjector.inject(this, layout);
        initViews();
        return layout;
    }

    private void initViews() {
        HashMap<String, String> params = AnalyticsParams.createParams();
        params.put("scanappid", String.valueOf(PayManager.getInstance(context).getVipLevel()));
        params.put("productid", PayManager.getInstance(context).getGoodId());
        params.put("uid", String.valueOf(PayManager.getInstance(context).getSessionId()));
        Analytics.getInstance().trackEvent(context, "openScanIAPView", params);
        String receipt = order.getIapReceipt();
        // The receipt text is put into the tip string, which is then read as HTML, so markup in
        // either one is rendered.
        String tip1 = String.format(getString("lib_pay_qr_code_tip1"), receipt);
        tip1View.setText(Html.fromHtml(tip1));
        tip2View.setText(Html.fromHtml(getString("lib_pay_qr_code_tip2")));
        startQrLoad();
    }

    private void startQrLoad() {
        // The sizes sent are the view's own, read once it has been laid out.
        qrCodeView.post(new Runnable() {
            @Override
            public void run() {
                requestQrCode(order.getIapProductId(), qrCodeView.getMeasuredWidth(), qrCodeView.getMeasuredHeight());
            }
        });
        // Created at once, before the posted request runs, so the success callback always finds a
        // poller to start.
        poller = new QrCodePoller(context, 1);
    }

    private void requestQrCode(final String productId, final int width, final int height) {
        RequestTask task = new RequestTask.RequestBuilder()
                .setRequest(new TaskExecutor.RequestSupplier() {
                    @Override
                    public PayResponse doRequest() {
                        return new PayRequest(context).requestQrCodeImage(productId, width, height);
                    }
                })
                .setCallback(new TaskExecutor.ResponseCallback<byte[]>() {
                    @Override
                    public void onSuccess(PayResponse<byte[]> response) {
                        super.onSuccess(response);
                        byte[] bytes = response.getData();
                        // decodeByteArray returns null for bytes that are not an image.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        // Only bytes that decode to a bitmap show the code and start polling, and
                        // only while the view is there; otherwise the view is left unchanged.
                        if (bitmap != null && getView() != null) {
                            showQrCode(bitmap);
                            // Polling starts with the same product id that was used to request the
                            // image.
                            poller.startPolling(context, productId);
                        }
                    }

                    @Override
                    public void onFailure(PayResponse<byte[]> response) {
                        super.onFailure(response);
                        // Shows the failure icon and message over the QR area; nothing retries the
                        // request.
                        showLoadFailed();
                    }

                    @Override
                    public void onError() {
                        super.onError();
                        showLoadFailed();
                    }
                })
                .setLoadingText(getString("lib_pay_loading"))
                .build();
        TaskExecutor.getInstance().execute(context, task);
    }

    @Override
    public void onStateChanged(QrCodePoller.QrLoginState state, PayEvent data) {
        Logger.logError("QRCodeLoginFragment", "current state = " + state);
        switch (state) {
            case WAITING:
                // Leaves the other views as they are and only hides the invalid overlay.
                invalidLayout.setVisibility(View.GONE);
                break;

            case EXPIRED:
                showExpired();
                break;

            case SCANNED:
                showScanned();
                HashMap<String, String> scanParams = AnalyticsParams.createParams();
                scanParams.put("uid", String.valueOf(PayManager.getInstance(context).getSessionId()));
                Analytics.getInstance().trackEvent(context, "scanIAPQRCodeSuccess", scanParams);
                break;

            // Finishes the whole host activity, not just this fragment, with the paid result code.
            case PAY_COMPLETE://支付完成
                listener.setResultCode(2);
                finishActivity();
                break;

            default:
                break;
        }
    }


    private void showQrCode(Bitmap bitmap) {
        invalidLayout.setVisibility(View.GONE);
        qrCodeView.setImageBitmap(bitmap);
        // Listening starts only here, so no state changes arrive before a code is on screen.
        poller.setListener(this);
    }

    private void showLoadFailed() {
        qrCodeView.setImageResource(getDrawableId("lib_icon_qr_code_fail"));
        invalidTipsView.setText(getString("lib_qr_code_fail"));
        invalidLayout.setVisibility(View.VISIBLE);

    }

    private void showExpired() {
        // Unlike a load failure, the QR image stays in place and only the overlay and its message
        // change.
        invalidTipsView.setText(getString("lib_qr_code_invalid"));
        invalidLayout.setVisibility(View.VISIBLE);
    }

    private void showScanned() {
        // Hides the code and both tips so that only the scanned panel stays visible.
        qrCodeLayout.setVisibility(View.GONE);
        tip1View.setVisibility(View.GONE);
        tip2View.setVisibility(View.GONE);
        scannedLayout.setVisibility(View.VISIBLE);
    }

    public void setPaymentListener(PaymentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops polling with the view, so no more state changes reach views that are gone.
        poller.stop();
    }
}
