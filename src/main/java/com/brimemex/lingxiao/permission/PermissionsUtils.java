package com.brimemex.lingxiao.permission;

import android.app.Activity;
import android.content.Intent;

import com.wellevia.permission.newapi.PermissionUtil;

import java.util.List;

/**
 * The game's permission requests, handed on to PermissionUtil (which asks, explains and sends to the settings from
 * its own PermissionSupportActivity) and answered with the PermissionData filled in.
 */
public class PermissionsUtils {

    public interface IPermissionsResult {
        void callbackPermissons(PermissionData permissionData);
    }

    private static final PermissionsUtils instance = new PermissionsUtils();

    public static PermissionsUtils getInstance() {
        return instance;
    }

    private PermissionsUtils() {
    }

    public void chekPermissions(Activity activity, final PermissionData permissionData,
                                final IPermissionsResult permissionsResult, boolean showSystemSetting) {
        PermissionUtil.requestPermission(activity, showSystemSetting, permissionData.tipInfos,
                permissionData.paramLinkedHashMap, new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onPermissionResult(List<String> granted, List<String> denied, List<String> permanentlyDenied) {
                        permissionData.grantedPermissions = granted;
                        permissionData.deniedPermissions = denied;
                        permissionData.permanentlyDeniedPermissions = permanentlyDenied;
                        permissionsResult.callbackPermissons(permissionData);
                    }
                });
    }

    /**
     * The request and settings results go to PermissionSupportActivity, which PermissionUtil starts, not to the game
     * activity; nothing of a request is left to finish here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** See onActivityResult. */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
