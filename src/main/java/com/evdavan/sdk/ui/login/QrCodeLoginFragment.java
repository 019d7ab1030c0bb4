/*
 * QR-code login screen: it fetches QR info from ThemeApi, shows a tip with the app name, then
 * downloads the QR image at the image view's current size and starts QrCodePoller with the QR
 * content. The poller reports progress through onStateChanged, which this fragment receives only
 * after showQrImage has registered it as listener, and each state switches the layout among the
 * waiting, scanned and invalid views. On LOGIN_SUCCESS the platform and app ids are saved and the
 * token is checked; success reports the login, while failure loads a new code. Load failures and
 * expiry both show the invalid overlay with its refresh button, and polling is stopped when the
 * view is destroyed.
 */
package com.evdavan.sdk.ui.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.qrcode.QrCodePoller;
import com.evdavan.pay.bean.PayEvent;
import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.version.AnalyticsParams;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.QrCodeInfo;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.lite.LoginHandlerRegistry;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.task.CheckTokenTask;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

/**
 * 扫码登录
 */
public class QrCodeLoginFragment extends BaseFragment implements QrCodePoller.QrLoginListener {

    /**
     * Bound by ViewInjector.inject using id resources; they are null until onInitView has injected
     * them.
     */
    @ViewMapping(str_ID = "lib_login_qr_code", type = "id")
    ImageView qrCodeImage;
    @ViewMapping(str_ID = "lib_qr_code_layout", type = "id")
    ViewGroup qrCodeLayout;
    @ViewMapping(str_ID = "lib_login_game_tips", type = "id")
    TextView gameTipsText;
    @ViewMapping(str_ID = "lib_qr_code_invalid", type = "id")
    ViewGroup qrCodeInvalidLayout;
    @ViewMapping(str_ID = "lib_qr_code_refresh", type = "id")
    Button refreshButton;
    @ViewMapping(str_ID = "lib_qr_code_invalid_tips", type = "id")
    TextView invalidTipsText;
    @ViewMapping(str_ID = "lib_qr_code_scanned_layout", type = "id")
    ViewGroup scannedLayout;
    @ViewMapping(str_ID = "lib_scan_again", type = "id")
    TextView scanAgainText;

    /**
     * Created in setupViews for each new view; it holds the polling state and is stopped on INIT
     * and in onDestroyView.
     */
    private QrCodePoller loginStateMachine;

    @Override
    protected View onInitView(View parentView) {
        this.setBackgroundTransparent();
        // Inflated against mContentView without attaching it, so layout params from that parent
        // are applied to the content.
        View content = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_qr_code_login"), mContentView, false);
        ViewInjector.inject(this, content);
        setupViews();
        return content;
    }

    private void setupViews() {
        Analytics.getInstance().trackEvent(mContext, "openScanLoginView", AnalyticsParams.newParams());
        // Must exist before loadQrCode runs, because the image callback starts polling on it.
        loginStateMachine = new QrCodePoller(mContext, 0);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reloads both the info and the image, so a new QR content replaces the
                // one shown before.
                loadQrCode();
                Analytics.getInstance().trackEvent(mContext, "clickRegenerateLoginButton", AnalyticsParams.newParams());
            }
        });

        scanAgainText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        scanAgainText.getPaint().setAntiAlias(true);//抗锯齿
        scanAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scan again goes through the poller, so the INIT branch of onStateChanged stops
                // polling and fetches a new code.
                loginStateMachine.changeState(QrCodePoller.QrLoginState.INIT, null);
                Analytics.getInstance().trackEvent(mContext, "clickRegenerateLoginButton", AnalyticsParams.newParams());
            }
        });
        loadQrCode();
    }

    private void loadQrCode() {
        // Resets the layout to the QR view before the request, undoing what showScanned hid.
        showWaiting();
        NetworkRequest request = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<QrCodeInfo> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(mContext).getQrCodeInfo();
                    }
                }).setCallback(new RequestExecutor.EmptyCallback<QrCodeInfo>() {
            @Override
            public void onSuccess(NetworkResult<QrCodeInfo> networkResult) {
                super.onSuccess(networkResult);
                QrCodeInfo qrCodeInfo = networkResult.getData();

                // The app name fills the placeholder in lib_qr_code_game_login, and the result is
                // rendered as HTML.
                String appName = qrCodeInfo.getAppName();
                String tips = String.format(getResString("lib_qr_code_game_login"), appName);
                gameTipsText.setText(Html.fromHtml(tips));
                // The image is requested only while the activity is not finishing; its pixel size
                // is read from qrCodeImage, which reports 0 before the view has been laid out.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    loadQrImage(qrCodeInfo.getQrContent(), qrCodeImage.getHeight(), qrCodeImage.getWidth());
                }
            }

            @Override
            public void onFail(NetworkResult<QrCodeInfo> networkResult) {
                super.onFail(networkResult);
                showLoadFailure();
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                showLoadFailure();
            }
        }).setLoadingMessage(getResString("lib_evdavan_loading")).build();
        RequestExecutor.getInstance().execute(mContext, request);
    }

    private void loadQrImage(final String content, final int height, final int width) {
        NetworkRequest loadQrCodeImageRequest = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(mContext).getQrCodeImage(content, height, width);
                    }
                }).setCallback(new RequestExecutor.EmptyCallback<byte[]>() {
                    @Override
                    public void onSuccess(NetworkResult<byte[]> networkResult) {
                        super.onSuccess(networkResult);
                        byte[] data = networkResult.getData();
                        // When the bytes do not decode, the result is null and the screen stays as
                        // it was with no polling; a fragment without a view is skipped the same
                        // way.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null && getView() != null) {
                            // showQrImage registers this fragment as listener before startPolling,
                            // so the listener is in place when polling begins.
                            showQrImage(bitmap);
                            loginStateMachine.startPolling(mContext, content);
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<byte[]> networkResult) {
                        super.onFail(networkResult);
                        showLoadFailure();
                    }

                    @Override
                    public void onNetworkError() {
                        super.onNetworkError();
                        showLoadFailure();
                    }
                }).setLoadingMessage(getResString("lib_evdavan_loading")).build();
        RequestExecutor.getInstance().execute(mContext, loadQrCodeImageRequest);
    }

    @Override
    public void onStateChanged(QrCodePoller.QrLoginState state, PayEvent payEvent) {
        Logger.logError("QRCodeLoginFragment", "current state = " + state);
        switch (state) {
            case INIT:
                // INIT stops the current polling and hides the overlay, and fetches a fresh code
                // only while the activity is not finishing.
                loginStateMachine.stop();
                qrCodeInvalidLayout.setVisibility(View.GONE);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    loadQrCode();
                }
                break;
            // WAITING only hides the invalid overlay and leaves the QR view as it is.
            case WAITING:
                qrCodeInvalidLayout.setVisibility(View.GONE);
                break;
            case SCANNED:
                showScanned();
                break;
            case EXPIRED:
                showExpired();
                break;
            case LOGIN_SUCCESS:
                // Without an event, LOGIN_SUCCESS does nothing.
                if (payEvent != null) {
                    final int platformId = payEvent.getPlatformId();
                    final int appId = payEvent.getAppId();
                    //保存平台 id 和 appId
                    PreferenceManager.getInstance().saveQrAccountPlatform(mContext, platformId);
                    PreferenceManager.getInstance().saveQrAccountAppId(mContext, appId);

                    // The token is checked with two true flags; on success the login is reported
                    // as a QR login and the current account is resumed, and on failure any server
                    // message is shown and a new code is loaded.
                    LoginHandlerRegistry.getInstance().checkToken(mContext, payEvent.getUserId(), payEvent.getToken(), true, true, new CheckTokenTask.Callback() {
                        @Override
                        public void onSuccess() {
                            LoginManager.getInstance().reportLoginSuccess(mContext, CommonHelper.qrCodeLogin);
                            LoginManager.getInstance().resumeCurrentAccount(mContext);
                            Logger.logInfo("QRCodeLoginFragment", "onLoginSucceed:");
                        }

                        @Override
                        public void onFailure(NetworkResult<Object> result) {
                            if(!TextUtils.isEmpty(result.getMessage()) ) {
                                ToastUtil.show(mContext, result.getMessage());
                            }
                            loadQrCode();
                        }
                    });
                    // This event is sent right after the token check starts, not after it ends,
                    // and carries the scanning app id as scanappid.
                    HashMap<String, String> paramsMap = AnalyticsParams.newParams();
                    paramsMap.put("scanappid", Integer.toString(appId));
                    Analytics.getInstance().trackEvent(mContext, "scanLoginQRCodeSuccess", paramsMap);
                }
                break;
        }
    }

    /**
     * Hides the invalid overlay in case a previous failure or expiry left it visible.
     */
    private void showQrImage(Bitmap qrImage) {
        qrCodeInvalidLayout.setVisibility(View.GONE);
        qrCodeImage.setImageBitmap(qrImage);
        loginStateMachine.setListener(this);
    }

    private void showLoadFailure() {
        // A load failure swaps in the fail icon, while expiry keeps the last image and only
        // changes the tip text.
        qrCodeImage.setImageResource(getResDrawableId("lib_icon_qr_code_fail"));
        invalidTipsText.setText(getResString("lib_qr_code_fail"));
        qrCodeInvalidLayout.setVisibility(View.VISIBLE);
    }

    private void showExpired() {
        invalidTipsText.setText(getResString("lib_qr_code_invalid"));
        qrCodeInvalidLayout.setVisibility(View.VISIBLE);
    }

    private void showScanned() {
        // showScanned and showWaiting set the same four views to opposite visibility.
        qrCodeLayout.setVisibility(View.GONE);
        gameTipsText.setVisibility(View.GONE);
        scannedLayout.setVisibility(View.VISIBLE);
        scanAgainText.setVisibility(View.VISIBLE);
    }

    private void showWaiting() {
        qrCodeLayout.setVisibility(View.VISIBLE);
        gameTipsText.setVisibility(View.VISIBLE);
        scannedLayout.setVisibility(View.GONE);
        scanAgainText.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Polling is stopped once the view is gone, so it does not keep running with this fragment
        // as its listener.
        loginStateMachine.stop();
    }

}
