/*
 * Holds an order id and product id as a plain mutable pair; each setter stores its value as given,
 * null included, and nothing here checks them.
 */
package com.brimemex.onesdk.onesdkcore.bean;

/**
 * The last order the OneSDK server created.
 */
public class OneSDKOrderInfo {
    private String orderId;
    private String productId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
