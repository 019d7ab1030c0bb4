/*
 * Reports that the player left a server: it clears the cached user info, logs the given info and
 * submits it to the channel with the caller's callback wrapped by the manager.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;
import com.brimemex.onesdk.onesdkcore.util.UserInfoFormatter;

class ExitServerInfoRunnable implements Runnable {
    ExitServerInfoRunnable(CoreManager manager, OneSDKUserInfo userInfo, IOneSDKAPICallback.ICompleteCallback completeCallback) { this.manager = manager; this.userInfo = userInfo; this.completeCallback = completeCallback; }
    public void run() {
        // Unlike the create, enter and level-up reports, the role manager is not updated here; the
        // cache is cleared first, so later reads see null before the channel replies.
        CoreManager.setUserInfo(null);
        LogUtil.d("OneSDKCore", "OneSDKUserInfo:" + UserInfoFormatter.format(userInfo));
        CoreManager.getChannel().submitExitServerUserinfo(userInfo, CoreManager.wrapCompleteCallback(manager, completeCallback));
    }
    private final CoreManager manager;
    private final OneSDKUserInfo userInfo;
    private final IOneSDKAPICallback.ICompleteCallback completeCallback;
}
