/*
 * Serialises permission requests through a static FIFO queue: each call enqueues a bean and starts
 * dispatchNext if nothing is in progress. dispatchNext peeks at the head. If every listed
 * permission is already granted, it reports them all as granted, removes the entry and recurses;
 * otherwise it launches PermissionSupportActivity, which polls that entry itself. currentActivity
 * and requesting are shared static state, and both are reset when the queue drains.
 */
package com.wellevia.permission.newapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PermissionUtil {
    // 当前的Activity
    static Activity currentActivity;
    // 当前是否正在请求
    static boolean requesting;
    static Queue<PermissionBean> requestQueue = new LinkedList<PermissionBean>();

    /**
     * 请求权限
     */
    public static void requestPermission(Activity activity, boolean isShowSetting, String[] tips, LinkedHashMap<String, String> perms, PermissionCallback callbacks) {
        PermissionBean permissionBean = new PermissionBean(isShowSetting, tips, perms, callbacks);
        requestQueue.add(permissionBean);
        // 激活分发
        currentActivity = activity;
        // Only a call made while idle starts dispatch; calls made while a request is active just
        // wait in the queue.
        if (requesting == false) {
            requesting = true;
            dispatchNext();
        }
    }

    private PermissionUtil() {
    }

    /**
     * 请求权限
     *
     */
    static void dispatchNext() {
        // 还有权限请求未完成,才继续，否则结束
        if (!requestQueue.isEmpty()) {
            PermissionBean permissionBean = requestQueue.peek();
            // 默认已有权限
            boolean hasPerm = true;
            // 是否6.0以上版本
            boolean isOver23= Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            // Below API 23 the loop is skipped and everything counts as granted; an empty
            // permission map is treated as granted as well.
            if (isOver23) {
                for (String perm : permissionBean.getPerms().keySet()) {
                    // 只有当所有授权都有才回调允许，否则都是失败回调
                    if (currentActivity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {//鉴权
                        // 不给权限！
                        hasPerm = false;
                        break;
                    }
                }
            }

            // 检查权限
            if (hasPerm) {
                // 有了权限直接回调
                permissionBean.getCallbacks().onPermissionResult(new ArrayList<>(permissionBean.getPerms().keySet()), new ArrayList<>(), new ArrayList<>());
                // Granted entries are removed here and the next entry is examined at once, so a
                // run of already-granted requests is answered synchronously in one call chain.
                requestQueue.poll();
                dispatchNext();
                Log.d("PermissionUtil", "requestPermission: 已有权限，直接回调，不打开新页面检查");
            } else {
                currentActivity.startActivity(new Intent(currentActivity, PermissionSupportActivity.class));
                currentActivity.overridePendingTransition(0, 0);
            }
        } else {
            currentActivity = null;
            requesting = false;
        }
    }

    /**
     * 权限请求回调
     */
    public interface PermissionCallback {
        /**
         * @param granted           允许的权限
         * @param denied            拒绝的权限
         * @param permanentlyDenied 彻底拒绝的权限
         */
        void onPermissionResult(List<String> granted, List<String> denied, List<String> permanentlyDenied);
    }
}
