/*
 * Holds one queued permission request: whether to offer settings, the prompt texts, the
 * permissions keyed by name in insertion order, and the callback that receives the outcome.
 * PermissionUtil builds it and the support activity reads it back through the getters. Fields are
 * set only in the constructor, and the getters return the same array and map that were passed in.
 */
package com.wellevia.permission.newapi;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class PermissionBean {
    private boolean showSetting;
    // 默认提示文本
    private String[] tips;
    // 请求权限
    private LinkedHashMap<String, String> perms;
    // 请求回调
    private PermissionUtil.PermissionCallback callbacks;

    public PermissionBean(boolean showSetting, String[] tips, LinkedHashMap<String, String> perms, PermissionUtil.PermissionCallback callbacks) {
        this.showSetting = showSetting;
        this.tips = tips;
        this.perms = perms;
        this.callbacks = callbacks;
    }

    public boolean getShowSetting() {
        return showSetting;
    }

    public String[] getTips() {
        return tips;
    }

    public LinkedHashMap<String, String> getPerms() {
        return perms;
    }

    public PermissionUtil.PermissionCallback getCallbacks() {
        return callbacks;
    }

    @Override
    public String toString() {
        return "PermissionBean{" +
                "isShowSetting=" + showSetting +
                ", tips=" + Arrays.toString(tips) +
                ", perms=" + perms +
                ", callbacks=" + callbacks +
                '}';
    }
}
