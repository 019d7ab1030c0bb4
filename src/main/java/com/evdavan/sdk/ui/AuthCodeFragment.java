/*
 * Runs a verification-code screen for a phone number or email address that subclasses plug into.
 * onInitData reads the account and type values from the arguments. onInitView inflates the layout,
 * fills the annotated view fields through ViewInjector, and calls setupActions, which logs
 * analytics, wires the resend, voice and help controls, and starts or skips the 60-second
 * countdown. Network calls run in ApiRequestTask subclasses: resend and voice requests restart the
 * countdown on success. A completed code entry goes to verifyCode, and the result reaches
 * onVerified on success or onVerifyResult on failure. The countdown state lives in countDownTimer
 * and isCountingDown, and authCodeFailed carries the resend button state across configuration
 * changes.
 */
package com.evdavan.sdk.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.annotation.ViewMappingLimit;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.view.VerifyCodeView;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

/**
 * @desc 验证码校验
 */
@ViewMappingLimit
public abstract class AuthCodeFragment extends BaseFragment {
    /**
     * Used only to tag the keyboard-height log in observeLayoutSize.
     */
    private static String TAG = AuthCodeFragment.class.getCanonicalName();

    protected String authCodeType;
    protected String emailAuthCodeType;
    /**
     * Any nonzero value hides the help layout in setupActions, as an email account does.
     */
    protected int authCodeTypeValue;
    protected String countryId;
    protected String account;

    @ViewMapping(str_ID = "verify_code_root_layout")
    protected ViewGroup rootLayout;
    @ViewMapping(str_ID = "lib_send_phone_tips", type = "id")
    private TextView sendPhoneTips;
    @ViewMapping(str_ID = "lib_again_send", type = "id")
    private Button resendButton;
    @ViewMapping(str_ID = "lib_auth_code_view", type = "id")
    private VerifyCodeView authCodeView;
    @ViewMapping(str_ID = "lib_receive_voice_auth_code", type = "id")
    protected TextView receiveVoiceButton;
    @ViewMapping(str_ID = "lib_send_voice_auth_code_tips", type = "id")
    private TextView voiceTipsView;
    @ViewMapping(str_ID = "lib_receive_auth_code_problem", type = "id")
    protected TextView problemLink;
    @ViewMapping(str_ID = "lib_receive_auth_code_problem_layout", type = "id")
    private LinearLayout problemLayout;

    private CountDownTimer countDownTimer;
    private boolean isCountingDown = false;
    /**
     * Created with the looper of the thread that builds the fragment; it only delays
     * hideVoiceTipsTask.
     */
    private Handler handler = new Handler();
    /**
     * Comes from the arguments or from saveDataBeforeConfigurationChanged, and decides in
     * setupActions whether the countdown starts or the resend button is enabled at once.
     */
    protected boolean authCodeFailed = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutSizeListener;

    /**
     * Called on the background side of ResendCodeTask with the current countryId and account.
     */
    protected abstract NetworkResult<?> requestSmsCode(String countryId, String account);

    protected abstract NetworkResult<?> verifyCode(String countryId, String account, String code);

    /**
     * Called last in VerifyCodeTask.onSuccess, after the success analytics event is logged.
     */
    protected abstract void onVerified(NetworkResult<?> result, String account);

    /**
     * Sent as the analytics "type" for phone accounts; email accounts send emailAuthCodeType
     * instead.
     */
    protected abstract String getAuthType();

    /**
     * Receives the same value that the receive-voice button's enabled state is given, on each
     * tick, at finish, and on the failed-code path.
     */
    protected void onCountdownStateChanged(boolean isActive) {
    }


    @Override
    protected void onInitData() {
        // Without arguments all these fields keep their defaults: null strings, 0 and false.
        if (getArguments() != null) {
            authCodeType = getArguments().getString("dfgaAuthCodeType");
            emailAuthCodeType = getArguments().getString("dfgaEmailAuthCodeType");
            authCodeTypeValue = getArguments().getInt("auth_code_type", 0);
            countryId = getArguments().getString("countryId");
            account = getArguments().getString("account");
            authCodeFailed = getArguments().getBoolean("auth_code_fail", false);
        }
        setFragmentSize(0);
    }

    @Override
    protected View onInitView(View view) {
        // Reads mFragmentRootView, so that view must already be set when onInitView runs.
        observeLayoutSize();
        View v = mActivity.getLayoutInflater().inflate(getVerificationLayoutId(), null);
        // Must come before setupActions, which uses the injected views right away.
        ViewInjector.inject(this, v);
        setupActions();

        return v;
    }

    protected int getVerificationLayoutId() {
        return getResLayoutId("lib_fragment_verification");
    }

    @Override
    protected void goBack(Bundle args) {
        super.goBack(args);
    }

    @Override
    public void onDestroyView() {
        // Removes the keyboard listener while the root view still exists, and clears it so a later
        // observeLayoutSize does not try to remove it again.
        if (layoutSizeListener != null && mFragmentRootView != null) {
            mFragmentRootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutSizeListener);
            layoutSizeListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick and onFinish from touching the views after the fragment is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void setupActions() {
        HashMap<String, String> parameters = CommonHelper.getUidMap(mContext);
        // Email accounts and phone accounts log different events and "type" values; the same split
        // comes back on resend and on each verify result.
        if (StringUtils.isValidEmail(account)) {
            parameters.put("email", account);
            parameters.put("type", emailAuthCodeType);
            Analytics.getInstance().onEventOfType(mContext, 1, "openEvdaVanEmailCodeView", parameters);
        } else {
            parameters.put("areaCode", countryId);
            parameters.put("type", getAuthType());
            Analytics.getInstance().onEvent(mContext, "openSmsAuthenticateView", parameters);
        }

        if (authCodeTypeValue != 0 || StringUtils.isValidEmail(account)) {
            problemLayout.setVisibility(View.GONE);
        }
        // The account is masked before it goes into the tips text.
        sendPhoneTips.setText(String.format(getResString("lib_send_authcode_tips_new"), StringUtils.maskAccount(account)));

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed code is cleared before each resend attempt.
                authCodeView.clear();
                HashMap<String, String> parameters = CommonHelper.getUidMap(mContext);
                if (StringUtils.isValidEmail(account)) {
                    parameters.put("cellphone", account);
                    parameters.put("type", emailAuthCodeType);
                    Analytics.getInstance().onEventOfType(mContext, 1, "clickResendEmailButton", parameters);
                } else {
                    parameters.put("areaCode", countryId);
                    parameters.put("type", getAuthType());
                    Analytics.getInstance().onEvent(mContext, "clickResendSMSButton", parameters);
                }
                // The button stays disabled while the request runs; ResendCodeTask enables it
                // again on failure.
                if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                    resendButton.setEnabled(false);
                    new ResendCodeTask().start();
                }
            }
        });

        receiveVoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> parameters = CommonHelper.getUidMap(mContext);
                parameters.put("areaCode", countryId);
                parameters.put("type", String.valueOf(16));
                Analytics.getInstance().onEvent(mContext, "clickVoiceSMSButton", parameters);

                voiceTipsView.setVisibility(View.VISIBLE);
                // Code entry is blocked for 2000 ms while the voice tip shows; hideVoiceTipsTask
                // restores both. The voice request starts without a network check.
                authCodeView.setEnabled(false);
                handler.postDelayed(hideVoiceTipsTask, 2000);
                new VoiceCodeTask().start();
            }
        });

        problemLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("http://kf.service.example/");
                HashMap<String, String> parameters = CommonHelper.getUidMap(mContext);
                parameters.put("areaCode", countryId);
                parameters.put("type", String.valueOf(16));
                Analytics.getInstance().onEvent(mContext, "clickSMSQuestionButton", parameters);
            }
        });

        // If a countdown is still running when the view is rebuilt, nothing is reset here: the
        // timer reads the fragment's fields, so it keeps updating the newly injected buttons.
        if (!isCountingDown) {
            //未进行倒数计时
            if (!authCodeFailed) {
                //未获得验证码或已获得验证码尚未输入
                resendButton.setEnabled(false);//禁用点击
                // The first countdown passes true, so the voice button is usable during it.
                startCountdown(true); //进行倒计时，以及语音验证逻辑判断
            } else {
                //获得验证码并输入过却没成功
                resendButton.setEnabled(true);
                resendButton.setText(getResString("lib_send_auth_code_resend"));
                receiveVoiceButton.setEnabled(true);
                onCountdownStateChanged(true);
            }

        }
        // The code is trimmed; if it is blank a toast is shown, and otherwise it is verified only
        // when the network check passes.
        authCodeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                if (!StringUtils.isNullOrEmpty(authCodeView.getEditContent().trim())) {
                    if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                        new VerifyCodeTask(authCodeView.getEditContent().trim()).start();
                    }
                } else {
                    ToastUtil.show(mContext, getResString("lib_auth_code_null"));
                }
            }

            @Override
            public void invalidContent() {

            }
        });
    }

    /**
     * Counts 60000 ms in 1000 ms ticks and shows whole seconds left, e.g. 59400 ms remaining gives
     * 59400 / 1000 = 59, shown as "59s". The argument sets the voice button for the whole
     * countdown: true enables it, false disables it until onFinish. After a successful resend or
     * voice request the countdown restarts with false.
     */
    public void startCountdown(final boolean isReceivedVoiceActive) {
        // Cancelling the old timer first keeps a single countdown writing to the button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resendButton.setText(millisUntilFinished / 1000 + "s");
                // Set on ticks rather than at start, and cleared in onFinish.
                isCountingDown = true;
                if (isReceivedVoiceActive) {
                    receiveVoiceButton.setEnabled(true);
                    onCountdownStateChanged(true);
                } else {
                    receiveVoiceButton.setEnabled(false);
                    onCountdownStateChanged(false);
                }
            }

            @Override
            public void onFinish() {
                isCountingDown = false;
                resendButton.setEnabled(true);
                resendButton.setText(AuthCodeFragment.this.getResString("lib_send_auth_code_resend"));
                receiveVoiceButton.setEnabled(true);
                onCountdownStateChanged(true);
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // A disabled resend button means a countdown was under way, so the next setupActions
        // restarts it; an enabled one restores the resend label without a countdown.
        authCodeFailed = resendButton.isEnabled();
    }

    private class ResendCodeTask extends ApiRequestTask {
        public ResendCodeTask() {
            super(AuthCodeFragment.this.mContext, "", false);
        }

        @Override
        protected NetworkResult<?> doInBackground(Object... args) {
            return requestSmsCode(countryId, account);
        }

        @Override
        protected void onSuccess(NetworkResult<?> result) {
            super.onSuccess(result);
            // A new code was sent, so the countdown starts again with the voice button disabled.
            resendButton.setEnabled(false);
            startCountdown(false);
        }

        @Override
        protected void onError(NetworkResult<?> result) {
            super.onError(result);
            // Lets the user retry at once with the resend label.
            resendButton.setEnabled(true);
            resendButton.setText(AuthCodeFragment.this.getResString("lib_send_auth_code_resend"));
        }

        @Override
        protected void handleResponse(NetworkResult<?> result) {
            super.handleResponse(result);
            // A null result, 10004 and 12004 reach neither onSuccess nor onError.
            if (result == null || result.getCode() != 0) {
                resendButton.setEnabled(true);
            }
        }
    }

    private class VoiceCodeTask extends ApiRequestTask {
        public VoiceCodeTask() {
            super(AuthCodeFragment.this.mContext, "", false);
        }

        @Override
        protected NetworkResult<?> doInBackground(Object... args) {
            // The default requestVoiceCode returns null, and this task has no onError, so a failed
            // voice request does not change the resend button.
            return requestVoiceCode(countryId, account);
        }

        @Override
        protected void onSuccess(NetworkResult<?> result) {
            super.onSuccess(result);
            resendButton.setEnabled(false);
            startCountdown(false);
        }

    }

    private Runnable hideVoiceTipsTask = new Runnable() {
        @Override
        public void run() {
            // Undoes the voice-button click: hides the tip and allows code entry again.
            voiceTipsView.setVisibility(View.GONE);
            authCodeView.setEnabled(true);
        }
    };

    /**
     * Subclasses that support voice codes override this.
     */
    protected NetworkResult<?> requestVoiceCode(String countryId, String account) {
        return null;
    }

    /**
     * 返回true则系统会弹出toast，否则不提示错误消息
     */
    protected boolean shouldHandleFailure(NetworkResult<?> result) {
        return true;
    }

    /**
     * Called on each failed verification with the entered code, after any toast and the failure
     * analytics event.
     */
    protected void onVerifyResult(NetworkResult<?> result, String msg) {
    }

    private class VerifyCodeTask extends ApiRequestTask {
        private final String code;

        public VerifyCodeTask(String code) {
            super(AuthCodeFragment.this.mContext, AuthCodeFragment.this.getResString("lib_send_auth_code_verifying"));
            this.code = code;
        }

        @Override
        protected NetworkResult<?> doInBackground(Object... args) {
            // The code was trimmed before the task was created.
            return verifyCode(countryId, account, code);
        }

        @Override
        protected void onSuccess(NetworkResult<?> result) {
            HashMap<String, String> parameters = CommonHelper.getUidMap(mContext);
            parameters.put("result", "1");
            if (StringUtils.isValidEmail(account)) {
                parameters.put("cellphone", account);
                parameters.put("type", emailAuthCodeType);
                Analytics.getInstance().onEventOfType(mContext, 1, "emailCodeResult", parameters);
            } else {
                parameters.put("areaCode", countryId);
                parameters.put("type", getAuthType());
                Analytics.getInstance().onEvent(mContext, "smsCodeResult", parameters);
            }
            onVerified(result, account);
        }

        @Override
        protected void onError(NetworkResult<?> result) {
            if (shouldHandleFailure(result)) {
                // A failure with no server message falls back to the generic verify-failed string.
                if (TextUtils.isEmpty(result.getMessage())) {
                    ToastUtil.show(mContext, getResString("lib_send_auth_code_verify_failed"));
                } else {
                    ToastUtil.show(mContext, result.getMessage() + "");
                }
            }
            // The failure analytics event and onVerifyResult run even when shouldHandleFailure
            // returns false.
            onFinish(result);
        }

        private void onFinish(NetworkResult<?> result) {
            HashMap<String, String> parameters = CommonHelper.getUidMap(mContext);
            // "0" marks failure here; onSuccess sends "1" for the same event names.
            parameters.put("result", "0");
            if (StringUtils.isValidEmail(account)) {
                parameters.put("cellphone", account);
                parameters.put("type", emailAuthCodeType);
                Analytics.getInstance().onEventOfType(mContext, 1, "emailCodeResult", parameters);
            } else {
                parameters.put("areaCode", countryId);
                parameters.put("type", getAuthType());
                Analytics.getInstance().onEvent(mContext, "smsCodeResult", parameters);
            }
            onVerifyResult(result, code);
        }
    }

    private void observeLayoutSize() {
        // The old listener is removed before a new one is added, so only one stays registered.
        if (layoutSizeListener != null) {
            mFragmentRootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutSizeListener);
        }
        layoutSizeListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        final int screenHeight = mActivity.getWindow().getDecorView().getRootView().getHeight();
                        // The keyboard height is the root view height minus the bottom of the
                        // visible frame; e.g. 2400 - 1500 gives 900. The value is only logged.
                        int keypadHeight = screenHeight - r.bottom;
                        Log.d(TAG, "Size: " + keypadHeight);
                    }
                };
        mFragmentRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutSizeListener);
    }

    protected void openUrl(String url) {
        Intent intent = new Intent();
        // The action string is Intent.ACTION_VIEW, so the system picks an app that can show the
        // URL.
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }
}
