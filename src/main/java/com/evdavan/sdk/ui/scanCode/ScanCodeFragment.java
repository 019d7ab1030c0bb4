/*
 * Runs the camera scanner that starts a QR-based PC login from the phone. startScanning begins
 * continuous decoding; each decoded text pauses the camera and, if it has the expected check
 * prefix, QrCheckTask sends it with the current account to the server. A PC-login answer switches
 * to PcLoginConfirmFragment with the game name, scanned text and PC app id in a bundle, while
 * failures in onSuccess and onError show a non-cancelable dialog whose button resumes the camera.
 * Lifecycle and configuration changes pause and resume the camera and the beep manager together.
 */
package com.evdavan.sdk.ui.scanCode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.evdavan.pay.PayManager;
import com.evdavan.pay.BasePayManager.LogoutListener;
import com.evdavan.pay.Session;
import com.evdavan.pay.network.PayRequest;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.pay.ui.PaymentFragment;
import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ChargeInfo;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.QrCheckResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

import java.util.HashMap;
import java.util.List;

public class ScanCodeFragment extends BaseFragment {
	@ViewMapping(str_ID = "barcode_scanner", type = "id")
	private DecoratedBarcodeView barcodeView;
	/**
	 * Created in startScanning; resumeCamera refreshes its preferences and pauseCamera closes it,
	 * so both depend on startScanning having run first.
	 */
	private BeepManager beepManager;
	@Override
	protected void onInitData() {
		// 横竖屏使用相同布局
		setIsSameLayoutBetweenLandAndPort(true);
		setFragmentSize(2);
	}

	@Override
	protected void onInitTitle(boolean showTitle) {
		super.onInitTitle(true);
		mTitleLayout.setTitle(getResString("lib_scan_code_title"));
		// 调整标题宽度
		mTitleLayout.setTitleMaxWidth(ActivityThemeUtils.dpToPx(mContext, 240));
	}

	@Override
	protected View onInitView(View mRoot) {
		// Status bar setup runs before the layout is inflated, and the status bar is only styled
		// when the full-screen preference is off.
		setupWindow();

		View view = mActivity.getLayoutInflater().inflate(getResId("lib_scan_code", "layout"), null);
		ViewInjector.inject(this, view);

		// resumeCamera and pauseCamera dereference beepManager, so this call has to run before
		// either of them.
		this.startScanning();

		return view;
	}

	private void setupWindow(){
		setSupportFullScreenStatusBar();
		// 非全屏时设置状态栏
		if(!EvdavanConfig.getInstance().isFullScreenPref(mActivity)) {
			StatusBarUtil.setStatusBar(mActivity);
		}
	}
	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		// Releases the camera and the beep manager before the configuration change;
		// restoreDataFromLastConfiguration resumes both afterwards.
		pauseCamera();
	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();
		resumeCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeScanning();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.onPauseScanning();
	}

	private void resumeScanning() {
		resumeCamera();
		// Registering the state listener lets cameraError show the permission dialog whenever the
		// preview reports a camera failure.
		barcodeView.getBarcodeView().addStateListener(stateListener);
	}

	private void resumeCamera() {
		barcodeView.resume();
		beepManager.updatePrefs();
	}

	private void onPauseScanning() {
		pauseCamera();
	}

	private void pauseCamera() {
		this.barcodeView.pause();
		this.beepManager.close();
	}

	private final CameraPreview.StateListener stateListener = new CameraPreview.StateListener() {
		@Override
		public void previewSized() {
		}

		@Override
		public void previewStarted() {
		}

		@Override
		public void previewStopped() {
		}

		// Any camera error is shown with the same no-permission text; the dialog's button calls
		// onBackPressed and the dialog cannot be dismissed any other way.
		@Override
		public void cameraError(Exception error) {
			String title = CommonHelper.getString(mContext, "lib_scan_failed");
			String content = CommonHelper.getString(mContext, "lib_has_no_permissions");
			String button = CommonHelper.getString(mContext, "zxing_button_ok");
			TipsDialogFragment dialogFragment = TipsDialogFragment.newInstance(mContext, title, content, button);
			dialogFragment.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			dialogFragment.setCancelable(false);
			dialogFragment.show(getActivity().getSupportFragmentManager(), "tipsDialog");
		}
	};

	public void startScanning() {
		Analytics.getInstance().onEvent(mContext, "openScanViewOnMobileClient", RequestParams.emptyMap());

		// Continuous decoding keeps delivering results to barcodeCallback until the view is
		// paused.
		barcodeView.decodeContinuous(barcodeCallback);
		beepManager = new BeepManager(mActivity);
	}

	/**
	 * Each result pauses the camera, so one scanned code starts at most one check; the camera
	 * restarts through the rescan button in showScanError or the next onResume.
	 */
	private BarcodeCallback barcodeCallback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			// 扫码声音及震动
			beepManager.playBeepSoundAndVibrate();
			// 暂停扫描
			barcodeView.pause();

			// Only text beginning with the fixed check prefix is sent to the server; null or any
			// other text gets the invalid-code dialog instead.
			if (result.getText() != null && result.getText().startsWith("https://user.sdk.example/qr/qrCheck")) {
				new QrCheckTask(mContext, result.getText()).start();
			} else {
				showScanError(getResString("lib_scan_invalid_code"));
			}
			Logger.logDebug("code", result.getText());
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};

	private class QrCheckTask extends ApiRequestTask {
		private final Context context;
		private final String qrUrl;

		@Override
		protected Object doInBackground(Object[] params) {
			return requestQrCheck(params);
		}

		public QrCheckTask(Context context, String qrUrl) {
			super(context, CommonHelper.getString(context, "lib_loading_wait_msg"));
			this.context = context;
			this.qrUrl = qrUrl;
		}

		/**
		 * Sends the current account, which may be null, together with the full scanned text; the
		 * params array is not used.
		 */
		protected NetworkResult<?> requestQrCheck(Object... params) {
			ThemeApi themeApi = new ThemeApi(context);
			return themeApi.checkQrCode(CorePlatform.getInstance().getAccount(context), qrUrl);
		}

		/**
		 * Three outcomes: a PC login opens the confirm screen with bundle keys matching those
		 * PcLoginConfirmFragment.onInitData reads; a server message is shown as is; otherwise a
		 * generic unsupported-type message is shown and the failure is logged.
		 */
		@Override
		protected void onSuccess(NetworkResult<?> result) {
			super.onSuccess(result);

			QrCheckResult qrCheckResult = (QrCheckResult) result.getData();
			if (qrCheckResult.isPcLogin()) {
				Bundle bundle = new Bundle();
				bundle.putString("scan_code_gamename", ((QrCheckResult) result.getData()).getGameName());
				bundle.putString("scan_code_qrvalue", qrUrl);
				bundle.putString("scan_code_pcappid",qrCheckResult.getPcAppId());
				switchFragment(PcLoginConfirmFragment.class, bundle);

				HashMap<String, String> params = RequestParams.getContextUidMap(mContext);
				// The success event is logged with type "0" in the context uid map.
				params.put("type", Integer.toString(0));
				Analytics.getInstance().onEvent(mContext, "scanSuccessOnMobileClient", params);
			} else if (qrCheckResult.hasMessage()) {
				showScanError(qrCheckResult.getMessage());
			} else {
				showScanError(getResString("lib_only_support_type_qrcode"));
				this.reportError(result.getCode());
			}
		}

		/**
		 * Code 102 shows the refresh-and-rescan text; other codes show the server's message, or
		 * the invalid-code text when it is empty. Each path shows a dialog, and the failure is
		 * always logged.
		 */
		@Override
		protected void onError(NetworkResult<?> result) {
			super.onError(result);
			switch (result.getCode()) {
				case 102:
					showScanError(CommonHelper.getString(mContext, "lib_refresh_and_rescan"));
					break;
				default:
					if (TextUtils.isEmpty(result.getMessage())) {
						showScanError(CommonHelper.getString(context, "lib_scan_invalid_code"));
					} else {
						showScanError(result.getMessage());
					}
					break;
			}
			this.reportError(result.getCode());
		}

		/**
		 * Empty override, so failures reach the user only through showScanError dialogs.
		 */
		@Override
		protected void showErrorMessage(NetworkResult<?> result) {
			// do nothing
		}

		/**
		 * Only logs the failure event; it shows no dialog itself.
		 */
		@Override
		protected void onTokenInvalid(NetworkResult<?> result) {
			this.reportError(result.getCode());
		}

		private void reportError(int errorCode) {
			HashMap<String, String> params = RequestParams.emptyMap();
			params.put("errorcode", String.valueOf(errorCode));
			Analytics.getInstance().onEvent(mContext, "scanFailOnMobileClient", params);
		}
	}

	/**
	 * Non-cancelable dialog whose rescan button resumes decoding on barcodeView and logs the
	 * rescan click; it reads the activity's fragment manager, so the fragment must still be
	 * attached.
	 */
	private void showScanError(String content) {
		String title = CommonHelper.getString(mContext, "lib_scan_failed");
		String button = CommonHelper.getString(mContext, "lib_rescan");
		TipsDialogFragment dialogFragment = TipsDialogFragment.newInstance(mContext, title, content, button);
		dialogFragment.setClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//重新扫码
				barcodeView.resume();
				Analytics.getInstance().onEvent(mContext, "clickRescanButtonOnMobileClient", RequestParams.emptyMap());
			}
		});
		dialogFragment.setCancelable(false);
		dialogFragment.show(getActivity().getSupportFragmentManager(), "tipsDialog");

	}

	private void requestCharge(final long chargeId) {
		NetworkRequest request = new NetworkRequest.Builder()
				.setNetworkInterface(new RequestExecutor.NetworkInterface() {
					@Override
					public NetworkResult onExecuteEvdavanNetworkInterface() {
						ThemeApi api = new ThemeApi(mContext);
						return api.getChargeInfo(chargeId);
					}
				})
				.setCallback(new RequestExecutor.EmptyCallback() {
					@Override
					public void onSuccess(NetworkResult result) {
						super.onSuccess(result);
						ChargeInfo chargeInfo = (ChargeInfo) result.getData();
						Intent intent = PayActivity.newIntent(mContext, PaymentFragment.class);

						Account account = CorePlatform.getInstance().getAccount(mContext);
						if (account != null) {
							Session payOrder = new Session();
							payOrder.setId(account.getUserId());
							payOrder.setToken(account.getToken());

							PayManager.getInstance(mContext).setSession(account.getUserId(), account.getToken(), new LogoutListener() {
								@Override
								public void onLogout() {
									CorePlatform.getInstance().logout(mContext);
								}
							});
							intent.putExtra("url", new PayRequest(mContext).getPayUrl(payOrder, chargeInfo.getOrderId()));
							intent.putExtra("payType", 1);
							intent.putExtra("evdavanOrderId", chargeInfo.getOrderId());
							mContext.startActivity(intent);
						} else {
							Logger.logError("ScanCodeFragment", "checkChargeQR: current account is null");
						}

						finishActivity();
					}
				})
				.setLoadingMessage(getResString("lib_evdavan_loading"))
				.build();
		RequestExecutor.getInstance().execute(mContext, request);
	}

}
