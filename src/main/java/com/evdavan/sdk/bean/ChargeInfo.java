package com.evdavan.sdk.bean;

/**
 * The order behind a charge QR code.
 */
public class ChargeInfo {
    private long orderId;

    public long getOrderId() {
        return orderId;
    }
}
