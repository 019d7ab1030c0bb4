/*
 * Creates a OneSDK order for the logged-in user. execute starts from the channel's own pay
 * parameters and adds app, channel, scheme version, user id, token and the product, role and
 * server fields. It then posts them to /order on OneSDKRequest.EXECUTOR. Code 0 with an orderId in
 * data stores the order and product id in the manager's order info and passes extraOne and the
 * order id to the channel pay. Anything else reports a failure code and message, and the callback
 * runs on the activity's UI thread either way.
 */
package com.brimemex.onesdk.onesdkcore.action;

import android.app.Activity;

import com.brimemex.onesdk.onesdkcore.framework.IOneSDKChannelPay;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.net.OneSDKRequest;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.param.BaseOrderParams;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the OneSDK order (path /order) for the logged-in user; the order id and the server's extra value for the
 * channel, or the error, reach {@code pay} on the UI thread.
 */
public class PayAction {
    private final Activity activity;
    private final OneSDKOrderParams orderParams;
    private final BaseOrderParams payParams;
    private final IOneSDKChannelPay pay;

    public PayAction(Activity activity, OneSDKOrderParams orderParams, BaseOrderParams payParams, IOneSDKChannelPay pay) {
        this.activity = activity;
        this.orderParams = orderParams;
        this.payParams = payParams;
        this.pay = pay;
    }

    public void execute() {
        final OneSDKCoreManager manager = OneSDKCoreManager.getInstance();
        // The channel params are copied first, so a channel param with the same name as a field
        // set below, e.g. price, is overwritten.
        final Map<String, String> params = new HashMap<>(payParams.getChannelParams());
        params.put("appId", String.valueOf(manager.getAppId()));
        params.put("channelId", String.valueOf(manager.getChannelId()));
        params.put("paySchemeVersion", manager.getPaySchemeVersion());
        // The user id and token come from the earlier login, so an order expects a logged-in user.
        params.put("userId", manager.getUserId2());
        params.put("token", manager.getToken2());
        params.put("productId", payParams.getProductId());
        params.put("productName", orderParams.getProductName());
        params.put("productDesc", orderParams.getProductDesc());
        // Numeric fields are sent as String.valueOf text, so the price and count arrive as
        // strings.
        params.put("price", String.valueOf(orderParams.getPrice()));
        params.put("count", String.valueOf(orderParams.getCount()));
        params.put("exchangeRate", String.valueOf(orderParams.getExchangeRate()));
        params.put("currencyName", orderParams.getCurrencyName());
        params.put("balance", orderParams.getBalance());
        params.put("vip", orderParams.getVip());
        params.put("lv", orderParams.getLv());
        params.put("roleId", orderParams.getRoleId());
        params.put("roleName", orderParams.getRoleName());
        params.put("serverId", orderParams.getServerId());
        params.put("serverName", orderParams.getServerName());
        params.put("partyName", orderParams.getPartyName());
        params.put("company", orderParams.getCompany());
        params.put("appName", orderParams.getAppName());
        params.put("cpOrderId", orderParams.getCpOrderId());
        params.put("extra", orderParams.getExtra());
        OneSDKRequest.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                String orderId = null;
                String extraOne = null;
                try {
                    JSONObject result = OneSDKRequest.post("/order", params);
                    code = result.optInt("code", -1);
                    msg = result.optString("msg");
                    JSONObject data = result.optJSONObject("data");
                    // Success needs all three: code 0, a data object and an orderId key. Code 0
                    // without them becomes -1 below.
                    if (code == 0 && data != null && data.has("orderId")) {
                        orderId = data.getString("orderId");
                        // extraOne is optional, and optString gives an empty string when it is
                        // missing.
                        extraOne = data.optString("extraOne");
                        // The order info is written on the background thread before the success
                        // callback is posted, so the channel can read it in
                        // onOneSDKPayOrderSucceed.
                        manager.getOrderInfo().setOrderId(orderId);
                        manager.getOrderInfo().setProductId(payParams.getProductId());
                    } else if (code == 0) {
                        code = -1;
                    }
                } catch (Exception e) {
                    LogUtil.w("OneSDKCore", "order: " + e);
                    code = -1;
                    msg = e.toString();
                }
                // Finals for the UI-thread Runnable; after a failure newOrderId and newExtraOne
                // are null and only the error pair is passed on.
                final int errorCode = code;
                final String errorMsg = msg;
                final String newOrderId = orderId;
                final String newExtraOne = extraOne;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 0) {
                            pay.onOneSDKPayOrderSucceed(newExtraOne, newOrderId);
                        } else {
                            pay.onOneSDKPayOrderFailed(errorCode, errorMsg);
                        }
                    }
                });
            }
        });
    }
}
