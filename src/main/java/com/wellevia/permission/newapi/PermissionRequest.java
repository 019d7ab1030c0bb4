/*
 * Handles one permission run. start splits the permissions into already granted and to ask, shows
 * tips[0] or tips[1] when set, and asks the system. handlePermissionsResult sorts the system's
 * answer and may offer the settings page. handleActivityResult rechecks after the user comes back
 * from settings. Each finished run ends in finish, which closes the activity, reports the three
 * lists and starts the next queued request. The lists only grow, so an instance serves a single
 * request.
 */
package com.wellevia.permission.newapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One permission request run by PermissionSupportActivity: shows the tips, asks the system,
 * offers the app's settings page for permanently denied permissions when showSetting is set,
 * then reports granted / denied / permanently denied and hands on to the next queued request.
 * tips[0]: shown before the first request; tips[1]: shown when a permission was denied before;
 * tips[2]: shown with the offer to open the settings page.
 */
public class PermissionRequest {
    private final Activity activity;
    private int requestCode;
    private boolean showSetting;
    private String[] tips;
    private PermissionUtil.PermissionCallback callback;
    private final List<String> granted = new ArrayList<>();
    private final List<String> denied = new ArrayList<>();
    private final List<String> permanentlyDenied = new ArrayList<>();

    public PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only the keys of perms are used, in the map's insertion order.
     */
    public void start(int requestCode, boolean showSetting, String[] tips, LinkedHashMap<String, String> perms, PermissionUtil.PermissionCallback callback) {
        this.requestCode = requestCode;
        this.showSetting = showSetting;
        this.tips = tips;
        this.callback = callback;
        final List<String> ask = new ArrayList<>();
        boolean deniedBefore = false;
        for (String perm : perms.keySet()) {
            if (activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else {
                ask.add(perm);
                // True if any permission still to ask has the rationale flag set, which means it
                // was refused before without "don't ask again".
                deniedBefore |= activity.shouldShowRequestPermissionRationale(perm);
            }
        }
        // When everything is already granted there is no dialog and no system prompt.
        if (ask.isEmpty()) {
            finish();
            return;
        }
        // With no tip for that case, the system is asked at once.
        String tip = tip(deniedBefore ? 1 : 0);
        if (tip == null) {
            activity.requestPermissions(ask.toArray(new String[0]), requestCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(tip)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(ask.toArray(new String[0]), PermissionRequest.this.requestCode);
                    }
                })
                .show();
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for another request code are ignored, and this request stays open.
        if (requestCode != this.requestCode) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // A missing grant result counts as refused. After a refusal, a rationale flag still
            // set means plain denied; a flag that is off is taken as permanently denied.
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                denied.add(permissions[i]);
            } else {
                permanentlyDenied.add(permissions[i]);
            }
        }
        String tip = tip(2);
        // The settings offer needs a permanently denied permission, showSetting and a non-empty
        // tips[2]. Without all three, the result is reported now.
        if (permanentlyDenied.isEmpty() || !showSetting || tip == null) {
            finish();
            return;
        }
        // The button text is resolved by name at run time.
        int settings = activity.getResources().getIdentifier("wp_permission_settings", "string", activity.getPackageName());
        new AlertDialog.Builder(activity)
                .setMessage(tip)
                .setCancelable(false)
                .setPositiveButton(settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // Uses the same request code so that handleActivityResult accepts the
                        // return.
                        activity.startActivityForResult(intent, PermissionRequest.this.requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Back from the settings page: what the user turned on there counts as granted.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }
        // Loops over a copy because matches are removed from the list inside the loop. Only
        // permanently denied entries are rechecked; denied ones stay denied.
        for (String perm : new ArrayList<>(permanentlyDenied)) {
            if (activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                permanentlyDenied.remove(perm);
                granted.add(perm);
            }
        }
        finish();
    }

    private String tip(int index) {
        // null, an array too short for the index, or an empty entry all mean no tip for that step.
        if (tips == null || tips.length <= index || tips[index] == null || tips[index].length() == 0) {
            return null;
        }
        return tips[index];
    }

    /**
     * The activity closes without animation before the callback runs. dispatchNext then moves the
     * queue on.
     */
    private void finish() {
        activity.finish();
        activity.overridePendingTransition(0, 0);
        callback.onPermissionResult(granted, denied, permanentlyDenied);
        PermissionUtil.dispatchNext();
    }
}
