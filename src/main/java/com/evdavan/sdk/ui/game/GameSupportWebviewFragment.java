/*
 * Shows a web page in a fragment whose title, bars and screen mode come from its argument bundle,
 * and links the page to native code through a JavaScript interface, analytics events, an external
 * viewer for downloads and an image picker for file inputs. onInitData reads the bundle into
 * fields that onInitTitle and onInitViewDataAndAction then use to set up the bars and clients and
 * load mUrl. Page loads switch between the web view and mNetErrorLayout. For uploads, the chrome
 * client stores the page's callback, universalOpenFileChooser starts a picker with request code
 * 11, and onActivityResult answers and clears the pending callback.
 */
package com.evdavan.sdk.ui.game;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.jsbridge.AccountProtocolCallNative;
import com.evdavan.sdk.ui.BaseWebViewCertainFragment;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

import java.util.HashMap;

public class GameSupportWebviewFragment extends BaseWebViewCertainFragment {
	
	private static final String TAG = "GameSupportWebviewFragment";
	
	private String mTitleMessage;
	String mUrl;
	
	
	/**
	 * Starts as true, but onInitData replaces it with getBoolean's false when the bundle lacks the
	 * key, so true only remains when there are no arguments at all.
	 */
	private boolean mIsShowRefreshButton = true;
	private boolean mIsShowNextPreviousButton = true;
	private boolean mIsFullScreen;
	private boolean mIsShowWebTitle = false;
	/**
	 * Used only for analytics: 1 logs openSetPolicyView during view setup, 2 logs load-error and
	 * retry events with mUrl, and 0, the default, logs nothing.
	 */
	int mWebviewType;
	
	
	/**
	 * Pending single-file callback from the openFileChooser overloads; it is answered and then
	 * nulled in onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Pending multi-file callback from onShowFileChooser; when it is set, onActivityResult serves
	 * it in place of mUploadMessage.
	 */
	private ValueCallback<Uri[]> mUploadMessageAboveL;
	
	
	@Override
	protected void onInitData() {
		super.onInitData();
		if(getArguments() != null){
			mTitleMessage = getArguments().getString("extra_webview_title");
			mUrl = getArguments().getString("extra_url_to_load");
			// These two keys have no default, so a bundle that omits them gives false and hides
			// the matching buttons.
			mIsShowRefreshButton = getArguments().getBoolean("extra_wether_show_refresh_button");
			mIsShowNextPreviousButton = getArguments().getBoolean("extra_wether_show_next_previous_button");
			mIsFullScreen = getArguments().getBoolean("extra_is_full_screen", false);
			mIsShowWebTitle = getArguments().getBoolean("extra_wether_show_web_title", false);
			mWebviewType = getArguments().getInt("extra_webview_type", 0);
		}else{
			// Without arguments every field keeps its initial value, so mUrl stays null and the
			// size step below still runs with mIsFullScreen false.
			goBack();
		}
		
		if(mIsFullScreen){
			setFragmentSize(2);
		}else{
			setFragmentSize(0);
		}
		
	}
	
	@Override
	protected void onInitTitle(boolean isShowTitle) {
		// The isShowTitle argument is ignored and true is always passed on; the fixed title is set
		// only when the page's own title will not be shown by onReceivedTitle.
		super.onInitTitle(true);
		if(!mIsShowWebTitle){
			mTitleLayout.setTitle(mTitleMessage);
		}
	};
	
	private void setStatusBar() {
		if(mIsFullScreen){
			StatusBarUtil.setTranslucent(mActivity);
			setSupportFullScreenStatusBar();
		}else{
			setBackgroundTransparent();
		}
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onInitViewDataAndAction() {
		setStatusBar();
		if(mWebviewType == 1){
			HashMap<String, String> eventParam = CommonHelper.getUidMap(mContext);
			Analytics.getInstance().trackEvent(mContext,
					1, "openSetPolicyView",
					eventParam);
		}
		// Full screen swaps the bars, hiding the title bar and showing the control bar. Otherwise
		// only the title bar is visible, so the button flags applied below only matter in full
		// screen.
		if(mIsFullScreen){
			mTitleLayout.setVisibility(View.GONE);
			mControlLayout.setVisibility(View.VISIBLE);
		}else{
			mTitleLayout.setVisibility(View.VISIBLE);
			mControlLayout.setVisibility(View.GONE);
		}
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Registered before the loadUrl at the end of this method so that the first page can
		// already reach the accountProtocol object.
		addJavascriptInterfaces();
		mWebView.setWebViewClient(new MyBaseWebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each new load hides the error view, so a page that failed before and then starts
				// loading is shown again.
				mNetErrorLayout.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public boolean urlIntercept(WebView view, String url) {
				return false;
			}
			
			@Override
			protected void onErrorException() {
				// A failed load swaps in the error view, whose retry action leads to onErrorRetry.
				mNetErrorLayout.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				if(mWebviewType == 2){
					HashMap<String, String> eventParam = CommonHelper.getUidMap(mContext);
					eventParam.put("url", mUrl);
					Analytics.getInstance().trackEvent(mContext, 1, "openPPTipsSubpageError", eventParam);
				}
			}
		});
		
		mWebView.setDownloadListener(new DownloadListener() {
 
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Nothing is fetched here; the download URL is passed to whatever browsable
				// activity can view it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				Uri uri = Uri.parse(url);
				intent.setData(uri);
				getContext().startActivity(intent);
			}
		});
		
		mWebView.setWebChromeClient(new ChooseFileWebChromeClient());
		if(!mIsShowRefreshButton){
			mControlLayout.setRefreshButtonGone();
		}
		if(!mIsShowNextPreviousButton){
			mControlLayout.setNextPreviousButtonGone();
		}
		// Loads last, after the clients, listener and buttons are set, so events from the first
		// page reach them.
		mWebView.loadUrl(mUrl);
	}
	
	private void addJavascriptInterfaces(){
		mWebView.addJavascriptInterface(new AccountProtocolCallNative(mContext), "accountProtocol");
	}
	
	
	@Override
	protected void onErrorRetry() {
		if(mWebviewType == 2){
			HashMap<String, String> eventParam = CommonHelper.getUidMap(mContext);
			eventParam.put("url", mUrl);
			Analytics.getInstance().trackEvent(mContext, 1, "clickPPTipsSubpageRetryButton", eventParam);
		}
		// 重新加载，再按网络状态决定显示网页还是错误界面
		mNetErrorLayout.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.reload();
		// The reload above does not finish before this check, so the view is set at once from the
		// current network state; for example, when offline the error view returns even though the
		// lines above hid it.
		if(!NetworkUtil.getInstance(mContext).isNetworkAvailable()){
			mNetErrorLayout.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		}else{
			mNetErrorLayout.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}
	
	private void downloadBySystem(String url, String contentDisposition,
								  String mimeType) {
		
		// 指定下载地址
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(url));
		// 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
		request.allowScanningByMediaScanner();
		// 设置通知的显示类型，下载进行时和完成后显示通知
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// 禁止在计费流量下下载
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			request.setAllowedOverMetered(false);  
		}
		// 该记录在下载管理界面不可见
		request.setVisibleInDownloadsUi(false);
		// 允许漫游时下载
		request.setAllowedOverRoaming(true);
		// 允许下载的网路类型
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		// 设置下载文件保存的路径和文件名
		String fileName  = URLUtil.guessFileName(url, contentDisposition, mimeType);
        Logger.logDebug("fileName:{}", fileName);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		
        final DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(
				Context.DOWNLOAD_SERVICE);
		// 添加一个下载任务
		long downloadId = downloadManager.enqueue(request);
		Logger.logDebug("downloadId:{}", downloadId + "");

		//广播监听下载结束
        DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
        IntentFilter completeFilter = new IntentFilter();
        completeFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        getContext().registerReceiver(receiver, completeFilter);
	}

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        /**
         * 实现onReceive接口，每当收到DownloadManager.ACTION_DOWNLOAD_COMPLETE广播的时候，回调这个函数。
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("onReceive. intent:{}", intent != null ? intent.toUri(0) : null);
            if (intent != null
                    && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Logger.logDebug("downloadId:{}", downloadId + "");

                DownloadManager downloadManager = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                String mimetype = downloadManager.getMimeTypeForDownloadedFile(downloadId);
                Logger.logDebug("getMimeTypeForDownloadedFile:{}", mimetype);
                if (TextUtils.isEmpty(mimetype)) {
                    mimetype = "*/*";
                }
                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                context.grantUriPermission(context.getPackageName(), uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                Logger.logDebug("UriForDownloadedFile:{}", uri != null ? uri.toString() : null);
                if (uri != null) {
                    Intent handlerIntent = new Intent(Intent.ACTION_VIEW);
                    handlerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    handlerIntent.setDataAndType(uri, mimetype);
                    context.startActivity(handlerIntent);
                }
            }

        }
    };
	
	
	final class ChooseFileWebChromeClient extends MyBaseWebChromeClient {
		
		/**
		 * Each overload stores the single-Uri callback and opens the same image picker; acceptType
		 * and capture are not used.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mUploadMessage = uploadMsg;
			universalOpenFileChooser();
		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			universalOpenFileChooser();
		}
		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			universalOpenFileChooser();
		}
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
										 FileChooserParams fileChooserParams) {
			// Only the array callback is stored here, so onActivityResult answers it through
			// onActivityResultAboveL.
			mUploadMessageAboveL = filePathCallback;
			universalOpenFileChooser();
			// Returning true tells WebView that the callback will be answered later rather than
			// cancelled now.
			return true;
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			Logger.logDebug(TAG, "onReceivedTitle =" + title);
			// The page title replaces the bar text only when the bundle asked for it; otherwise
			// the fixed title from onInitTitle stays.
			if(mIsShowWebTitle){
				mTitleLayout.setTitle(title);
			}
		}
	}
	
	private void universalOpenFileChooser(){
		// Always asks for images, whatever the page accepts; request code 11 must match the checks
		// in onActivityResult and onActivityResultAboveL.
		Intent i = new Intent("android.intent.action.GET_CONTENT");  
		i.addCategory("android.intent.category.OPENABLE");
		i.setType("image/*");
		mActivity.startActivityForResult(Intent.createChooser(i,"File Chooser"), 11);
	}
	
	
	@Override
	public void onBackPressed() {
		// Back first walks the web view's history and only leaves the fragment when there is none.
		if(mWebView.canGoBack()){
			mWebView.goBack();
		}else{
			goBack();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == 11){
			if(mUploadMessage != null || mUploadMessageAboveL != null){
				// Null when the picker is cancelled or returns no intent, which tells the page
				// that no file was chosen.
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				// If both callbacks are pending, only the array one is answered and mUploadMessage
				// is left set.
				if(mUploadMessageAboveL != null){
					onActivityResultAboveL(requestCode, resultCode, intent);
				}else{
					mUploadMessage.onReceiveValue(result);
					// Clearing it means a later result with code 11 is ignored unless a new
					// chooser request has stored a callback again.
					mUploadMessage = null;
				}
			}
		}
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 11 && mUploadMessageAboveL != null) {
			Uri[] results = null;
			// On cancel or a missing intent, results stays null and the page gets null.
			if (resultCode == Activity.RESULT_OK && intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					// The array is sized from the item count, so a selection of three items gives
					// a three-element array in pick order.
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				// A data string replaces any ClipData array: a result with three clip items plus a
				// data URI gives a one-element array holding only the data URI.
				if (dataString != null)
					results = new Uri[]{Uri.parse(dataString)};
			}
			mUploadMessageAboveL.onReceiveValue(results);
			// Cleared after the answer so the same callback is never answered twice.
			mUploadMessageAboveL = null;
		}
	}
}
