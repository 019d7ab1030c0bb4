package com.evdavan.pay.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One cashier pay option: type 1 coins, 6 and 1022 Alipay, 8 IAP, 9 WeChat.
 */
public class PayType {
    @Expose
    @SerializedName("type")
    private int type;

    @Expose
    @SerializedName("sortOrder")
    private int sortOrder;

    public int getType() {
        return type;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
