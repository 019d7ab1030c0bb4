/*
 * Runs one queued permission request inside its own activity. On creation it takes the head of
 * PermissionUtil's queue and hands it to a PermissionRequest, then forwards both permission
 * results and activity results to that request. If the queue is empty, or the entry lacks tips,
 * permissions or callback, it closes without animation and clears the requesting flag so that
 * later requestPermission calls can dispatch again.
 */
package com.wellevia.permission.newapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PermissionSupportActivity extends Activity {
    private PermissionRequest request;
    private final int requestCode = 0x11102;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (request != null) {
            request.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // poll removes the entry that dispatchNext left at the head with peek, so the queue
        // advances by exactly this one request.
        PermissionBean permissionBean = PermissionUtil.requestQueue.poll();
        if (permissionBean == null || permissionBean.getTips() == null
                || permissionBean.getPerms() == null || permissionBean.getCallbacks() == null) {
            finish();
            overridePendingTransition(0, 0);
            PermissionUtil.requesting = false; // 设为false，激活分发，否则都会无法分发了
            return;
        }
        request = new PermissionRequest(this);
        // 开始检查并请求权限
        request.start(requestCode, permissionBean.getShowSetting(), permissionBean.getTips(), permissionBean.getPerms(), permissionBean.getCallbacks());
    }

    /**
     * 请求的权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (request != null) {
            request.handlePermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
