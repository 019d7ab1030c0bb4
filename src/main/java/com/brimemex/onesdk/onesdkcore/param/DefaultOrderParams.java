package com.brimemex.onesdk.onesdkcore.param;

import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;

/**
 * The channel's part of an order for a channel that has none of its own: the game's product id.
 */
public class DefaultOrderParams extends BaseOrderParams {
    public DefaultOrderParams(OneSDKOrderParams orderParams) {
        setProductId(orderParams.getProductId());
    }
}
