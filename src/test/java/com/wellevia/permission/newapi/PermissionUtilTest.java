/*
 * Drives PermissionUtil.requestPermission through PermissionSupportActivity under Robolectric. A
 * request with anything ungranted starts that activity, which shows a tip dialog and asks the
 * system on its positive button. The answers are sorted into granted, denied and permanently
 * denied lists for the callback. A denial whose rationale flag is false counts as permanent, and
 * with showSetting the activity then offers the app's settings page and rechecks on return. A
 * second request made while one is running waits until the first ends.
 */
package com.wellevia.permission.newapi;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    /**
     * Short names for the two grant results passed to onRequestPermissionsResult.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;
    /**
     * The tips in order: the first rationale, the rationale after an earlier denial, and the
     * settings prompt.
     */
    private final String[] tips = {"why", "why again", "open settings"};
    private Activity host;
    /**
     * The callback's granted, denied and permanently denied lists; null until the callback runs.
     */
    private List<List<String>> result;

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(Activity.class);
    }

    /**
     * A LinkedHashMap keeps the order of perms, so the system request lists them in the order
     * given; each label is just the permission name plus " label".
     */
    private void request(boolean showSetting, String... perms) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String p : perms) {
            map.put(p, p + " label");
        }
        PermissionUtil.requestPermission(host, showSetting, tips, map,
                (granted, denied, permanentlyDenied) -> result = Arrays.asList(granted, denied, permanentlyDenied));
    }

    /**
     * Takes the next activity started from host, checks that it is the support activity, and
     * builds and resumes it with that intent.
     */
    private PermissionSupportActivity supportActivity() {
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(PermissionSupportActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionSupportActivity.class, next).setup().get();
    }

    /**
     * The newest alert dialog must be showing the given message.
     */
    private AlertDialog dialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the answer to shouldShowRequestPermissionRationale, which is what separates denied from
     * permanently denied.
     */
    private static void rationale(String perm, boolean show) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(perm, show);
    }

    @Test
    public void requestAnsweredGrantedDeniedAndPermanentlyDenied() {
        request(false, CAMERA, READ_PHONE_STATE, RECORD_AUDIO);
        PermissionSupportActivity activity = supportActivity();
        // The positive button starts the system request, and idle runs the posted work so it is
        // recorded.
        dialog("why").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(CAMERA, READ_PHONE_STATE, RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));

        // CAMERA is granted to match its answer; READ_PHONE_STATE is denied with a rationale
        // (denied) and RECORD_AUDIO without one (permanently denied).
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        rationale(READ_PHONE_STATE, true);
        rationale(RECORD_AUDIO, false);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{G, D, D});

        assertEquals(Arrays.asList(Collections.singletonList(CAMERA), Collections.singletonList(READ_PHONE_STATE),
                Collections.singletonList(RECORD_AUDIO)), result);
        // The support activity finishes once it has reported.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alreadyGrantedAnswersAtOnceWithoutTheActivity() {
        // Everything is already granted, so the callback runs during the call itself and no
        // activity is started.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        request(true, CAMERA);
        assertEquals(Arrays.asList(Collections.singletonList(CAMERA), Collections.<String>emptyList(),
                Collections.<String>emptyList()), result);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void permanentlyDeniedOffersSettingsAndCountsWhatWasTurnedOnThere() {
        request(true, CAMERA);
        PermissionSupportActivity activity = supportActivity();
        dialog("why").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A denial without rationale while showSetting is true holds back the callback and shows
        // the settings prompt instead.
        rationale(CAMERA, false);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{D});
        assertNull(result);

        dialog("open settings").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings intent opens this app's details page through a "package:" URI.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The result is CANCELED, yet CAMERA counts as granted, because after return the code
        // rechecks the grant instead of reading the result code.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList(Collections.singletonList(CAMERA), Collections.<String>emptyList(),
                Collections.<String>emptyList()), result);
    }

    @Test
    public void queuedRequestRunsAfterTheFirstWithTheDeniedBeforeTip() {
        request(false, CAMERA);
        PermissionSupportActivity first = supportActivity();
        // The second request is queued: no activity starts while the first is running.
        request(false, RECORD_AUDIO);
        assertNull(shadowOf(host).getNextStartedActivity());

        dialog("why").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        // CAMERA denied with a rationale lands in the denied list.
        rationale(CAMERA, true);
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{D});
        assertEquals(Collections.singletonList(CAMERA), result.get(1));

        // Once the first request ends, the queued one starts; RECORD_AUDIO now has its rationale
        // flag set, so the dialog shows the second tip.
        rationale(RECORD_AUDIO, true);
        PermissionSupportActivity second = supportActivity();
        dialog("why again").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        asked = shadowOf(second).getLastRequestedPermission();
        second.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{D});
        assertEquals(Collections.singletonList(RECORD_AUDIO), result.get(1));
    }
}
