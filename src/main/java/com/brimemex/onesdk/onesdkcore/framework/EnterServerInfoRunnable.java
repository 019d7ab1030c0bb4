/*
 * Reports that the player entered a server: it stores the user info in the manager's role manager,
 * logs it, and submits it to the channel with the caller's callback wrapped by the manager.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;
import com.brimemex.onesdk.onesdkcore.util.UserInfoFormatter;

class EnterServerInfoRunnable implements Runnable {
    EnterServerInfoRunnable(CoreManager manager, OneSDKUserInfo userInfo, IOneSDKAPICallback.ICompleteCallback completeCallback) { this.manager = manager; this.userInfo = userInfo; this.completeCallback = completeCallback; }
    public void run() {
        manager.getRoleManager().updateRoleInfo(userInfo);
        LogUtil.d("OneSDKCore", "OneSDKUserInfo:" + UserInfoFormatter.format(userInfo));
        // The channel receives the same user info object the role manager was just updated with.
        CoreManager.getChannel().submitEnterServerUserinfo(userInfo, CoreManager.wrapCompleteCallback(manager, completeCallback));
    }
    private final CoreManager manager;
    private final OneSDKUserInfo userInfo;
    private final IOneSDKAPICallback.ICompleteCallback completeCallback;
}
