/*
 * Shows a confirmation screen for a PC login started by scanning a QR code; the scanned text, game
 * name and PC app id arrive as arguments from the scan screen. The user can switch account or tap
 * the login area, which sends the scanned text and the current account to the server through
 * PcLoginTask. A ten-minute deadline, kept in countdownEndTime across pause and resume, ends in a
 * dialog whose button calls onBackPressed, and server errors use the same dialog. onResume reads
 * the account again each time and, if it is gone, closes all activities and starts login again.
 */
package com.evdavan.sdk.ui.scanCode;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityStackManager;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.AccountIconHelper;
import com.evdavan.sdk.util.ActivityThemeUtils;
import android.os.CountDownTimer;
import android.os.SystemClock;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

public class PcLoginConfirmFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_login_type", type = "id")
    private ImageView typeIcon;
    @ViewMapping(str_ID = "lib_login_username", type = "id")
    private TextView usernameView;
    @ViewMapping(str_ID = "lib_change_account", type = "id")
    private TextView changeAccountView;
    @ViewMapping(str_ID = "lib_login_layout", type = "id")
    private LinearLayout loginLayout;
    @ViewMapping(str_ID = "lib_login_game_name", type = "id")
    private TextView gameNameView;
    /**
     * Icon resource chosen in onResume; 0 means no account icon is cached, and
     * restoreDataFromLastConfiguration then sets nothing.
     */
    private int accountIconRes;
    private String gameName = "";
    private String qrValue = "";
    private String pcAppId = "";
    private CountDownTimer countDownTimer;
    /**
     * Absolute deadline on the elapsedRealtime clock; 0 means the countdown has never started, so
     * only the first startCountdown sets it and later calls reuse it.
     */
    private long countdownEndTime;
    /**
     * Set once the timer fires; after that onResume no longer rebuilds the timer, so the refresh
     * dialog is not raised a second time by a restart.
     */
    private boolean countdownFinished;

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        setFragmentSize(2);

        // Missing arguments or keys leave the three fields as empty strings rather than null.
        if (getArguments() != null) {
            gameName = getArguments().getString("scan_code_gamename", "");
            qrValue = getArguments().getString("scan_code_qrvalue", "");
            pcAppId = getArguments().getString("scan_code_pcappid", "");
        }
    }

    @Override
    protected View onInitView(View rootView) {
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_pc_login_confirm"), null);
        ViewInjector.inject(this, view);
        // Fills in the game name and, if an account exists, the nickname before the view is
        // returned.
        refreshGameInfo();

        // The countdown is first created here. onPause cancels it and onResume restarts it with
        // the time that remains.
        setClickListeners();
        startCountdown();
        return view;
    }

    @Override
    protected void onInitTitle(boolean showTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("PCLoginConfirmFragment"));
        mTitleLayout.setTitleMaxWidth(ActivityThemeUtils.dpToPx(mContext, 240));
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        // Re-applies the icon cached by onResume after a configuration change; while it is 0 the
        // image is left untouched.
        if (accountIconRes != 0) {
            typeIcon.setImageResource(accountIconRes);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 初始化账号信息
        Account account = mCorePlatform.getAccount(mContext);
        if (account != null) {
            usernameView.setText(account.getNick());
            accountIconRes = AccountIconHelper.getLoginIconId(mContext, account);
            typeIcon.setImageResource(accountIconRes);
        } else {
            accountIconRes = 0;
            ToastUtil.show(mContext, CommonHelper.getString(mContext, "lib_current_account_been_deleted"));
            ActivityStackManager.getInstance().finishAll();
            LoginManager.getInstance().startLogin(mContext);
            CorePlatform.getInstance().dispatchResponse(mContext, 5);
        }
        // Only a timer that has not finished is rebuilt, and cancelling first keeps the old
        // instance from also firing. Because the deadline is on elapsedRealtime, paused time still
        // counts: paused at minute 4 and resumed at minute 7, the new timer gets 600000 - 420000 =
        // 180000 ms.
        if (countDownTimer != null && !countdownFinished) {
            countDownTimer.cancel();
            startCountdown();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        countDownTimer.cancel();
    }

    private void startCountdown() {
        // 10分钟
        if (countdownEndTime == 0) {
            // Deadline is 600 * 1000 = 600000 ms from the first call; the zero check keeps it
            // fixed on every later restart.
            countdownEndTime = SystemClock.elapsedRealtime() + 600 * 1000;
        }
        // Duration is the time left until the deadline; if it has already passed, the value is
        // zero or less and CountDownTimer calls onFinish as soon as start runs. The 10-second tick
        // interval has no visible effect because onTick is empty.
        countDownTimer = new CountDownTimer(countdownEndTime - SystemClock.elapsedRealtime(), 10 * 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                countdownFinished = true;
                // The timer can fire after the fragment has been detached from its activity; the
                // null check skips the dialog in that case.
                if (getActivity() != null) {
                    String content = CommonHelper.getString(mContext, "lib_refresh_and_rescan");
                    showRefreshDialog(content);
                }
            }
        };

        countDownTimer.start();
    }

    /**
     * Title-less dialog that back presses and outside touches cannot dismiss; its only button
     * calls onBackPressed. Nothing is shown when the fragment has no activity.
     */
    private void showRefreshDialog(String content) {
        if (getActivity() != null) {
            String button = CommonHelper.getString(mContext, "zxing_button_ok");
            TipsDialogFragment dialogFragment = TipsDialogFragment.newInstanceWithTitleFlag(mContext, content, button, false);
            dialogFragment.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            dialogFragment.setCancelable(false);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "tipsDialog");
        }
    }

    private void refreshGameInfo() {
        // The localized template is formatted with the game name and then parsed as HTML, so
        // markup in the template is rendered rather than shown as text.
        gameNameView.setText(Html.fromHtml(String.format(getResString("lib_game_name"), gameName)));
        // 账号信息
        if (mCorePlatform.getAccount(mContext) != null) {
            usernameView.setText(mCorePlatform.getAccount(mContext).getNick());
        }
    }

    private void setClickListeners() {
        changeAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().startAccountLogin(mContext, true);
            }
        });

        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is logged even when no account exists; without an account the activity
                // is finished instead of sending a request.
                Analytics.getInstance().onEvent(mContext, "clickScanLoginConfirmButton", RequestParams.emptyMap());

                Account account = mCorePlatform.getAccount(mContext);
                if (account != null) {
                    new PcLoginTask(account, qrValue).start();
                } else {
                    finishActivity();
                }
            }
        });
    }

    /**
     * Background request that confirms the PC login using the account and scanned text captured
     * when the login area was tapped; it shows the loading message while it runs.
     */
    private class PcLoginTask extends ApiRequestTask {
        private Account account;
        private String qrValue;

        @Override
        protected Object doInBackground(Object[] params) {
            return requestPcLogin(params);
        }

        private PcLoginTask(Account account, String qrValue) {
            super(mContext, CommonHelper.getString(mContext, "lib_loading_wait_msg"));
            this.account = account;
            this.qrValue = qrValue;
        }

        /**
         * Called from doInBackground; the params array is ignored and the captured fields are sent
         * instead.
         */
        protected NetworkResult<Object> requestPcLogin(Object... params) {
            ThemeApi themeApi = new ThemeApi(mContext);
            return themeApi.confirmPcLogin(account, qrValue);
        }

        /**
         * A local broadcast announces the PC login, the success event is logged with the PC app id
         * from the arguments, and the activity is finished.
         */
        @Override
        protected void onSuccess(NetworkResult<?> result) {
            Logger.logDebug(LOG_TAG, "PCLoginTask: onSuccess");
            Intent intent = new Intent();
            intent.setAction("evdavan.intent.action.PCLOIGN_SUCCESS");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            HashMap<String, String> params = RequestParams.emptyMap();
            params.put("appid", pcAppId);
            Analytics.getInstance().onEvent(mContext, "scanLoginConfirmSuccess", params);
            finishActivity();
        }

        /**
         * Code 102 shows a fixed resource message; any other code shows the server's message, and
         * no dialog appears when that message is empty. The failure event is logged in every case.
         */
        @Override
        protected void onError(NetworkResult<?> result) {
            Logger.logDebug(LOG_TAG, "PCLoginTask: onFail, result: " + result.getCode());
            switch (result.getCode()) {
                case 102:
                    String content = CommonHelper.getString(mContext, "lib_qrexpired_try_again");
                    showRefreshDialog(content);
                    break;
                default:
                    if (!TextUtils.isEmpty(result.getMessage())) {
                        showRefreshDialog(result.getMessage());
                    }
                    break;
            }
            reportError(result.getCode());
        }

        /**
         * Empty override, so failures reach the user only through the dialogs opened in onError.
         */
        @Override
        protected void showErrorMessage(NetworkResult<?> result) {
            // do nothing
        }

        /**
         * An invalid token only logs the failure event here; no dialog is shown.
         */
        @Override
        protected void onTokenInvalid(NetworkResult<?> result) {
            reportError(result.getCode());
        }

        private void reportError(int errorCode) {
            HashMap<String, String> params = new HashMap<>();
            params.put("errorcode", String.valueOf(errorCode));
            Analytics.getInstance().onEvent(mContext, "scanLoginConfirmFail", params);
        }
    }
}
