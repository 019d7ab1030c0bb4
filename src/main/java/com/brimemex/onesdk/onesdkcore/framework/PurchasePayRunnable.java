/*
 * Turns a purchase description into full order params and hands them to the manager's pay path. It
 * runs only when init is done and a user is logged in. The converted params get fixed defaults for
 * exchange rate, balance, party, company and currency, the player's VIP and level from the cached
 * user info, the product name as description, and the app name.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKPurchaseInfo;
import com.brimemex.onesdk.onesdkcore.param.Purchase2PayParams;
import com.brimemex.onesdk.onesdkcore.util.AppInfoUtil;

class PurchasePayRunnable implements Runnable {
    PurchasePayRunnable(CoreManager manager, OneSDKPurchaseInfo purchaseInfo, IOneSDKAPICallback.IPayCallback payCallback) { this.manager = manager; this.purchaseInfo = purchaseInfo; this.payCallback = payCallback; }
    @Override
    public void run() {
        if (!CoreManager.isInitialized(manager)) {
            return;
        }
        if (!CoreManager.isLoggedIn(manager)) {
            return;
        }
        // When conversion gives null, the defaults below are skipped and pay receives the null
        // unchanged.
        OneSDKOrderParams mParams = Purchase2PayParams.convert(purchaseInfo);
        // Without cached user info, VIP and level both default to "0".
        if (mParams != null) {
            // 兑换比例
            mParams.setExchangeRate(1);
            // 玩家当前拥有的游戏平衡值
            mParams.setBalance("0");
            // 玩家的Vip等级
            mParams.setVip(CoreManager.getUserInfo() == null ? "0" : CoreManager.getUserInfo().getVip());
            // 玩家等级
            mParams.setLv(CoreManager.getUserInfo() == null ? "0" : CoreManager.getUserInfo().getLevel());
            // 游戏里的玩家的所属帮派
            mParams.setPartyName("");
            mParams.setCompany("");
            // 游戏里的购买产品的货币名称
            mParams.setCurrencyName("");
            // 商品描述沿用商品名称
            mParams.setProductDesc(mParams.getProductName());
            // 应用名称
            mParams.setAppName(AppInfoUtil.getAppName(CoreManager.getActivity()));
        }

        // 拉起渠道支付
        manager.pay(mParams, payCallback);
    }
    private final CoreManager manager;
    private final OneSDKPurchaseInfo purchaseInfo;
    private final IOneSDKAPICallback.IPayCallback payCallback;
}
