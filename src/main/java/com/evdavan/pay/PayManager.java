/*
 * Drives one payment as a process-wide singleton. startPay stores the order and the user's
 * session, then initOrder picks a route. With channel mode 0 and no init needed, CreateOrderTask
 * creates the order in the background and opens PayActivity on PaymentFragment with a pay URL.
 * Otherwise PayActivity opens on PayMainFragment. The order getters return 0 or "" while no order
 * is set, and the notify methods forward to the listeners only when those are set.
 */
package com.evdavan.pay;

import android.content.Context;
import android.content.Intent;

import com.evdavan.pay.bean.CreateOrderResult;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.bean.PayUser;
import com.evdavan.pay.network.PayRequest;
import com.evdavan.pay.ui.BaseResultHandler;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.pay.ui.PaymentFragment;
import com.evdavan.pay.ui.payment.PayMainFragment;
import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.pay.version.AnalyticsParams;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtils;

import java.util.HashMap;

/**
 * 支付服务管理类
 */
public class PayManager extends BasePayManager {
    private static PayManager instance;

    private PayListener listener;
    private ResultListener resultListener;

    private boolean tempAccount;

    private boolean retryFlag = false;
    private boolean skipCheck = false;

    public PayManager(Context context) {
        super(context);
    }

    /**
     * Synchronized, so concurrent first calls still create one instance. The context passed on the
     * first call is the one the instance keeps, and later contexts are ignored.
     */
    public static synchronized PayManager getInstance(Context context) {
        if (instance == null) {
            instance = new PayManager(context);
        }
        return instance;
    }

    /**
     * Unlike the base version, this only switches Logger on or off and saves nothing.
     * isTempAccount reads the field set in bindUser, not this value.
     */
    @Override
    public void setTempAccount(boolean tempAccount) {
        Logger.setEnabled(tempAccount);
    }

    private EvdavanOrder order;

    private int pendingCode = -1;

    public void setOrder(EvdavanOrder order) {
        this.order = order;
    }

    public void setListener(PayListener listener) {
        this.listener = listener;
    }

    public void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    public void notifyFinish() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void notifyError() {
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Uses the listener passed to startPay, so it does nothing before the first startPay.
     */
    public void notifyResult(int resultType) {
        if (resultListener != null) {
            resultListener.onResult(resultType);
        }
    }

    /**
     * True when either the device check or the initialized flag holds. Either one sends initOrder
     * to PayMainFragment instead of creating the order here.
     */
    private boolean needsInit() {
        return DeviceUtil.checkDevice() || isInitialized();
    }

    public String getOrderNo() {
        return order == null ? "" : order.getOrderNo();
    }

    public int getPrice() {
        return order == null ? 0 : order.getPrice();
    }

    public String getDescription() {
        return order == null ? "" : order.getDescription();
    }

    public String getVerifySign() {
        return order == null ? "" : order.getVerifySign();
    }

    public int getAreaId() {
        return order == null ? 0 : order.getAreaId();
    }

    public String getGoodId() {
        return order == null ? "" : order.getGoodId();
    }

    public int getGoodNum() {
        return order == null ? 0 : order.getGoodNum();
    }

    public String getGoodInfo() {
        return order == null ? "" : order.getGoodInfo();
    }

    /**
     * An order serverId of 0 falls back to the role's default. For example, order 0 with default 7
     * gives 7. With no order at all the result is 0, whatever the default is.
     */
    public int getServerId() {
        int serverId = 0;
        if (order != null) {
            serverId = order.getServerId();
            if (serverId == 0) {
                serverId = defaultServerId;
            }
        }
        return serverId;
    }

    private int defaultServerId;
    private String serverName;
    private String roleId;
    private String roleName;

    /**
     * The default server id is used only by getServerId, when the order carries none.
     */
    public void setRoleInfo(String id, String name, int defaultSrvId, String srvName) {
        this.roleId = id;
        this.roleName = name;
        this.defaultServerId = defaultSrvId;
        this.serverName = srvName;
    }

    public String getRoleId() {
        return roleId != null ? roleId : "";
    }

    public String getRoleName() {
        return roleName != null ? roleName : "";
    }

    public String getExt() {
        return order == null ? "" : order.getExt();
    }

    public void setRetryFlag(boolean retryFlag) {
        this.retryFlag = retryFlag;
    }

    public void setSkipCheck(boolean skipCheck) {
        this.skipCheck = skipCheck;
    }

    private int mode;
    private PayUser payUser;

    public boolean isTempAccount() {
        return tempAccount;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public PayUser getUserInfo() {
        return payUser;
    }

    /**
     * Throws ClassCastException unless order is a EvdavanOrder and payUser a PayUser. Steps are
     * ordered: bindUser sets mode, and the result listener must be in place before initOrder can
     * report a failure.
     */
    @Override
    public void startPay(Context context, Order order, Session payUser, LogoutListener logoutListener,
                         ResultListener resultListener) {
        setOrder((EvdavanOrder) order);
        bindUser((PayUser) payUser, logoutListener);
        this.resultListener = resultListener;
        initOrder(context, order);
    }

    private int vipLevel;

    /**
     * payUser must not be null. Its id and token become the base session, and its channel becomes
     * the mode that initOrder checks.
     */
    private void bindUser(PayUser payUser, LogoutListener logoutListener) {
        this.payUser = payUser;
        setSession(payUser.getId(), payUser.getToken(), logoutListener);
        tempAccount = payUser.isTempAccount();
        mode = payUser.getChannel();
        vipLevel = payUser.getVipLevel();
    }

    /**
     * The analytics event fires on every call. Only mode 0 together with needsInit() false creates
     * the order here. For example, mode 2 opens PayMainFragment even on a device that passes the
     * check.
     */
    private void initOrder(Context context, Order order) {
        Analytics.getInstance().onEvent(context, "initSDKEvdavanOrder", AnalyticsParams.getCommonParams(context));
        if (mode == 0 && !needsInit()) {
            new CreateOrderTask(context).execute();
        } else {
            startPayActivity(context);
        }
    }

    private void startPayActivity(Context context) {
        context.startActivity(PayActivity.newIntent(context, PayMainFragment.class));
    }

    /**
     * Shows the waiting text from resources while the order request runs, and reports back through
     * the outer PayManager.
     */
    private class CreateOrderTask extends BaseResultHandler {
        private Context context2;
        private PayRequest orderApi;

        public CreateOrderTask(Context context) {
            super(context, ResourceUtils.getString(context, "PayManager_waiting"));
            context2 = context;
            orderApi = new PayRequest(context2);
        }

        @Override
        protected PayResponse<?> doInBackground(Object... args) {
            // Reads the session at run time, so it uses whatever bindUser stored just before.
            return orderApi.createOrder(getSession(), 1);
        }

        @Override
        protected void onSuccess(PayResponse<?> response) {
            // The response data must be a CreateOrderResult. The same order id goes into the pay
            // URL and into the evdavanOrderId extra.
            CreateOrderResult result = (CreateOrderResult) response.getData();
            Intent intent = PayActivity.newIntent(context2, PaymentFragment.class);
            intent.putExtra("url", orderApi.getPayUrl(getSession(), result.getOrderId()));
            intent.putExtra("payType", 1);
            intent.putExtra("evdavanOrderId", result.getOrderId());
            context2.startActivity(intent);
            Analytics.getInstance().onEvent(context2, "confirmSDKEvdavanOrder", AnalyticsParams.getCommonParams(context2));
        }

        /**
         * Calls notifyStart only when the superclass returns true. getHandler below calls it
         * unconditionally.
         */
        @Override
        protected boolean getMainHandler() {
            boolean valid = super.getMainHandler();
            if (valid) {
                PayManager.this.notifyStart();
            }
            return valid;
        }

        @Override
        protected void getHandler() {
            super.getHandler();
            PayManager.this.notifyStart();
        }

        @Override
        protected void onFailure(PayResponse<?> response) {
            // Reports result 1 first, then logs an analytics error event with the price and the
            // server's error message.
            PayManager.this.notifyResult(1);
            onTokenInvalid(response);
        }

        private void onTokenInvalid(PayResponse<?> response) {
            HashMap<String, String> hashMap = AnalyticsParams.getCommonParams(context2);
            // The price is read through the singleton, not through this task's outer instance.
            hashMap.put("money", String.valueOf(PayManager.getInstance(context2).getPrice()));
            hashMap.put("error", response.getErrorMessage());
            Analytics.getInstance().onEvent(context2, "initSDKEvdavanOrderError", hashMap);
        }
    }

    public interface PayListener {
        void onStart();
        void onError();
        void onFinish();
    }
}
