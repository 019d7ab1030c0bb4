package com.brimemex.onesdk.onesdkcore.param;

import java.util.HashMap;
import java.util.Map;

/**
 * The channel's part of a OneSDK order: the product id the channel sells and the channel's own values, sent with
 * the order.
 */
public class BaseOrderParams {
    private String productId;
    private final Map<String, String> channelParams = new HashMap<>();

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Map<String, String> getChannelParams() {
        return channelParams;
    }
}
