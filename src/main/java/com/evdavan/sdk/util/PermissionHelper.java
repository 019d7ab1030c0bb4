/*
 * Requests storage, camera or phone-state permission through PermissionUtil and reduces its three
 * result lists to one boolean for a ResultListener. Each request builds a three-entry message
 * array from string resources and a one-entry map from the permission to its display label. The
 * listener gets true only when the requested permission is in the success list. For storage,
 * StorageDirs.isEnabled() must also hold, otherwise a toast is shown and false is reported.
 */
package com.evdavan.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.evdavan.pay.storage.StorageDirs;
import com.wellevia.permission.newapi.PermissionUtil;

import java.util.LinkedHashMap;
import java.util.List;

public class PermissionHelper {

    public interface ResultListener {

        void onPermissionResult(boolean granted);
    }

    /**
     * Checks the calling process or this app and counts only PERMISSION_GRANTED as held.
     */
    public static boolean hasPermission(Context context, String name) {
        return context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Covers only WRITE_EXTERNAL_STORAGE.
     */
    public static boolean hasPermissions(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * context must be an Activity, since it is cast both for the app name and for PermissionUtil;
     * any other Context throws ClassCastException before a request is made. showDialog is
     * forwarded unchanged.
     */
    public static void requestStoragePermission(Context context, boolean showDialog, final ResultListener listener) {
        final Context context1 = context;
        String appName = AppUtil.getAppName((Activity) context);
        String msg = ResourceUtils.getString(context1, "lib_permission_sdcard_tips_1");
        // The first two entries repeat the same tip and the third fills the app name into a format
        // string; the array goes to PermissionUtil as it is.
        String[] msgs = new String[]{msg, msg, String.format(ResourceUtils.getString(context1, "lib_permission_sdcard_tips_2"), appName)};
        LinkedHashMap<String, String> permissions = new LinkedHashMap<String, String>();
        permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, ResourceUtils.getString(context1, "lib_permission_sdcard"));
        PermissionUtil.requestPermission((Activity) context, showDialog,
                msgs, permissions,
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onPermissionResult(List<String> success, List<String> failed, List<String> permanentfailed) {
                        // Only the success list is scanned; the failed and permanently failed
                        // lists are ignored, so any other outcome yields false.
                        for (String permission : success) {
                            if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                                continue;
                            }
                            // Granting alone is not enough: if StorageDirs reports storage
                            // unusable, the user sees a toast and the listener gets false.
                            if (StorageDirs.isEnabled()) {
                                listener.onPermissionResult(true);
                            } else {
                                ToastUtil.show(context1, ResourceUtils.getString(context1, "lib_tips_storage_error"));
                                listener.onPermissionResult(false);
                            }
                            return;
                        }
                        // Reached when the success list lacks the permission, including when that
                        // list is empty.
                        listener.onPermissionResult(false);
                    }
                });
    }

    /**
     * Has the same Activity cast requirement; unlike the storage request, the flag passed to
     * PermissionUtil is always true.
     */
    public static void requestCameraPermission(Context context, final ResultListener listener) {
        final Context context1 = context;
        String appName = AppUtil.getAppName((Activity) context);
        String msg = ResourceUtils.getString(context1, "lib_permission_camera_tips_1");
        String[] msgs = new String[]{msg, msg, String.format(ResourceUtils.getString(context1, "lib_permission_camera_tips_2"), appName)};
        LinkedHashMap<String, String> permissions = new LinkedHashMap<String, String>();
        permissions.put(Manifest.permission.CAMERA, ResourceUtils.getString(context1, "lib_permission_camera"));
        PermissionUtil.requestPermission((Activity) context, true,
                msgs, permissions,
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onPermissionResult(List<String> success, List<String> failed, List<String> permanentfailed) {
                        for (String permission : success) {
                            if (!Manifest.permission.CAMERA.equals(permission)) {
                                continue;
                            }
                            listener.onPermissionResult(true);
                            return;
                        }
                        listener.onPermissionResult(false);
                    }
                });
    }

    /**
     * Takes an Activity directly, so no cast is needed; isCredit goes in the argument position the
     * other methods use for showDialog.
     */
    public static void requestPhoneStatePermission(Activity activity, boolean isCredit, final ResultListener listener) {
        String appName = AppUtil.getAppName(activity);
        // Unlike the other two requests, the first tip is also formatted with the app name.
        String msg = String.format(ResourceUtils.getString(activity, "lib_permission_phone_state_tips_1"), appName);
        String[] msgs = new String[]{msg, msg, String.format(ResourceUtils.getString(activity, "lib_permission_phone_state_tips_2"), appName)};
        LinkedHashMap<String, String> permissions = new LinkedHashMap<String, String>();
        permissions.put(Manifest.permission.READ_PHONE_STATE, ResourceUtils.getString(activity, "lib_permission_phone_state"));
        PermissionUtil.requestPermission(activity, isCredit,
                msgs, permissions,
                new PermissionUtil.PermissionCallback() {
                    @Override
                    public void onPermissionResult(List<String> success, List<String> failed, List<String> permanentfailed) {
                        for (String permission : success) {
                            if (!Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                                continue;
                            }
                            listener.onPermissionResult(true);
                            return;
                        }
                        listener.onPermissionResult(false);
                    }
                });
    }
}
