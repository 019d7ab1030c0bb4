/*
 * Sends the game's CheckPermissionNew request for CAMERA through Game.invoke and plays the
 * PermissionSupportActivity the app starts. It clicks the first tip and denies the system request
 * while a rationale should still be shown. The "permission" event must then list CAMERA only under
 * deniedStr, each name followed by a comma. Once CAMERA is granted, the same request must report
 * it in grantedStr.
 */
package com.brimemex.lingxiao.permission;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brimemex.lingxiao.launch.Game;
import com.wellevia.permission.newapi.PermissionSupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's permission check (CheckPermissionNew) through PermissionsUtils and PermissionUtil, answered with the
 * "permission" event.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFromGameTest {

    /**
     * requestCode 7 comes back in the answer, and the three distinct tip strings show which dialog
     * is on screen.
     */
    private static final String ASK = "{\"requestCode\":7,\"permissionName\":\"android.permission.CAMERA\","
            + "\"permissionDes\":\"camera\",\"tipStrFirst\":\"first\",\"tipStrDenied\":\"again\",\"tipStrAlwaysDenied\":\"settings\"}";

    @Test
    public void deniedThenGranted() {
        Game game = Game.start();
        game.invoke("CheckPermissionNew", ASK);
        // No answer yet, because the app first opens the support activity.
        assertNull(game.last("permission"));
        Intent next = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(PermissionSupportActivity.class.getName(), next.getComponent().getClassName());
        PermissionSupportActivity support = Robolectric.buildActivity(PermissionSupportActivity.class, next).setup().get();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("first", shadowOf(tip).getMessage().toString());
        // The positive button on the first tip leads to the system request, which the shadow then
        // gives back with its request code.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(support).getLastRequestedPermission();
        // A rationale that should still be shown makes the denial count as ordinary rather than
        // permanent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        support.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject answer = JSON.parseObject(game.last("permission"));
        assertEquals(7, answer.getIntValue("requestCode"));
        assertEquals("android.permission.CAMERA,", answer.getString("deniedStr"));
        // The two fields are concatenated so one assertion checks both are empty.
        assertEquals("", answer.getString("grantedStr") + answer.getString("permanentlyDeniedStr"));

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // With the permission held, the same request reports it as granted.
        game.invoke("CheckPermissionNew", ASK);
        assertEquals("android.permission.CAMERA,", JSON.parseObject(game.last("permission")).getString("grantedStr"));
    }
}
