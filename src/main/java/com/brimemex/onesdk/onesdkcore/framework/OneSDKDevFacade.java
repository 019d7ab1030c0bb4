package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.net.DownloadParams;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKContext;
import com.brimemex.onesdk.onesdkcore.util.OneSDKConfig;

/**
 * The OneSDK environment of this app: the app id of the running init and the net mode the app's config asset
 * gives ({@code net.mode}: release or test).
 */
public enum OneSDKDevFacade {
    INSTANCE;

    public int getAppId() {
        return OneSDKCoreManager.getInstance().getAppId();
    }

    public int getNetMode() {
        String mode = OneSDKConfig.get(OneSDKContext.getGameActivity(), "net.mode");
        return "test".equals(mode) ? DownloadParams.NET_MODE_TEST : DownloadParams.NET_MODE_RELEASE;
    }
}
