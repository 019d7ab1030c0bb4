/*
 * Holds the answer data of PayRequest.createIapOrder as Gson maps it: a product id and a receipt
 * string, readable only through getters.
 */
package com.evdavan.pay.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QRCodeIAPOrder {
    @Expose
    @SerializedName("productId")
    private String productId;

    @Expose
    @SerializedName("receipt")
    private String receipt;

    public String getProductId() {
        return productId;
    }

    public String getReceipt() {
        return receipt;
    }
}
