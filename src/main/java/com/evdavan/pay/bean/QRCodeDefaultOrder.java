/*
 * Holds the answer data of PayRequest.createQrCodeOrder as Gson maps it: the numeric order id and
 * its order number, readable only through getters.
 */
package com.evdavan.pay.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QRCodeDefaultOrder {
    @Expose
    @SerializedName("orderId")
    private long orderId;

    @Expose
    @SerializedName("orderNo")
    private String orderNo;

    public long getOrderId() {
        return orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }
}
