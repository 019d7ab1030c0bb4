/*
 * Drives the face SDK end to end under Robolectric. FasSDK.init must succeed before startDetect,
 * which launches FaceActivity, and that activity reads frames from the stub FrameSource whose face
 * each test sets. Every callback is turned into a string in events, so each test checks one
 * ordered list. Results arrive asynchronously, so await and detect pump the main looper and poll
 * with short sleeps. setUp clears the singleton's initialized flag, so no test depends on an
 * earlier one.
 */
package com.wellevia.fas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.wellevia.fas.core.DetectManager;
import com.wellevia.fas.core.ErrorCode;
import com.wellevia.fas.ui.FaceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.camera.FrameSource;

@RunWith(RobolectricTestRunner.class)
public class FasSDKTest {
    /**
     * One Application per test; it is passed to init and used to grant or deny permissions and to
     * read started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends exactly one line, and events.remove(0) consumes an entry once it is
     * checked, so the list is empty again before the next step.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The image bytes from the most recent onSuccess.
     */
    private byte[] data;

    /**
     * DetectManager is process-wide and stays initialised with the Application of its first init,
     * while Robolectric makes an Application per test: each test starts it uninitialised.
     */
    @Before
    public void setUp() {
        ReflectionHelpers.setField(DetectManager.getInstance(), "initialized", false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The default face, with which detection succeeds in the first test; tests that need a bad
        // face or none override it.
        FrameSource.setFace(0.4f, 0.5f);
    }

    /**
     * Polls up to 500 times, idling the looper and then sleeping 10 ms (about 5 s in all), and
     * stops early once count events exist; the assert fails on too few and on too many, and prints
     * the list.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(events.toString(), count, events.size());
    }

    private final InitCallback initCallback = new InitCallback() {
        @Override
        public void onInitSuccess() {
            events.add("init");
        }

        @Override
        public void onInitFailed(int code, String msg) {
            events.add("init failed " + code);
        }
    };

    /**
     * A non-empty key makes init succeed; consuming "init" leaves events empty for the detect that
     * follows.
     */
    private void init() throws InterruptedException {
        FasSDK.init(app, "app-id", "private-key", initCallback);
        await(1);
        assertEquals("init", events.remove(0));
    }

    private void startDetect(String ticket) {
        // The third argument is the close callback, recorded as "user closed", apart from
        // onFailed.
        FasSDK.startDetect(ticket, new DetectCallback() {
            @Override
            public void onSuccess(String token, byte[] bytes) {
                events.add("success " + token);
                data = bytes;
            }

            @Override
            public void onFailed(int code, String msg) {
                events.add("failed " + code);
            }
        }, () -> events.add("user closed"));
    }

    /** startDetect, then the FaceActivity it starts, created and resumed. */
    private ActivityController<FaceActivity> detect(String ticket) throws InterruptedException {
        startDetect(ticket);
        // The SDK may start FaceActivity off the test thread, so the started-activity queue is
        // polled for about 5 s instead of being read once.
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(FaceActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records startActivity without creating the activity, so it is built here
        // from the same intent; setup runs create, start and resume, which begins frame
        // processing.
        return Robolectric.buildActivity(FaceActivity.class, intent).setup();
    }

    private static void frames(int seconds) {
        // idleFor moves the main looper's clock forward, running every frame callback and timeout
        // due within that span without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void initThenDetectSucceedsWithTheCapturedFace() throws Exception {
        // Before any init, detection fails at once with NO_INIT and no activity is started.
        startDetect("t0");
        await(1);
        assertEquals("failed " + ErrorCode.NO_INIT.getCode(), events.remove(0));

        // An empty private key makes init fail with INIT_FAILED; the next init() still succeeds.
        FasSDK.init(app, "app-id", "", initCallback);
        await(1);
        assertEquals("init failed " + ErrorCode.INIT_FAILED.getCode(), events.remove(0));

        init();

        FaceActivity activity = detect("ticket-1").get();
        frames(2);
        assertEquals(1, events.size());
        // The token is the ticket followed by a dash and digits, for example "ticket-1-123".
        assertTrue(events.get(0), events.get(0).matches("success ticket-1-\\d+"));
        // The image is expected to be 640 * 480 = 307200 bytes.
        assertEquals(640 * 480, data.length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFaceInViewTimesOutAndTheHintsFollowTheFace() throws Exception {
        init();
        FaceActivity activity = detect("ticket-2").get();
        TextView tips = activity.findViewById(activity.getResources().getIdentifier("wp_face_tips", "id", activity.getPackageName()));
        // Each face change followed by one second of frames must leave the matching hint in
        // wp_face_tips, and no callback may fire meanwhile.
        FrameSource.setFace(0.1f, 0.5f);
        frames(1);
        assertEquals("Move closer", tips.getText().toString());
        FrameSource.setFace(0.4f, 0.05f);
        frames(1);
        assertEquals("Keep your whole face in the frame", tips.getText().toString());
        FrameSource.setFace(0, 0);
        frames(1);
        assertEquals("No face found", tips.getText().toString());
        assertTrue(events.isEmpty());

        // After ten more seconds with no face, a single DETECT_TIMEOUT is reported and the
        // activity finishes.
        frames(10);
        assertEquals("[failed " + ErrorCode.DETECT_TIMEOUT.getCode() + "]", events.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userClosingReportsOnceAndCloseDetectReportsNothing() throws Exception {
        init();
        FaceActivity activity = detect("ticket-3").get();
        // The close button is found by its resource name; a click must report only "user closed",
        // with no onFailed.
        activity.findViewById(activity.getResources().getIdentifier("wp_face_close", "id", activity.getPackageName())).performClick();
        frames(2);
        assertEquals("[user closed]", events.toString());
        assertTrue(activity.isFinishing());

        events.clear();
        // With no face the second detection cannot succeed before closeDetect, so any event here
        // could only come from closeDetect itself.
        FrameSource.setFace(0, 0);
        activity = detect("ticket-4").get();
        FasSDK.closeDetect();
        frames(2);
        assertTrue(activity.isFinishing());
        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void backgroundAndMissingCameraPermissionFail() throws Exception {
        init();
        FrameSource.setFace(0, 0);
        ActivityController<FaceActivity> controller = detect("ticket-5");
        // Stopping the activity during detection fails it with ACTIVITY_BACKGROUND at once, with
        // no frames advanced.
        controller.pause().stop();
        assertEquals("[failed " + ErrorCode.ACTIVITY_BACKGROUND.getCode() + "]", events.toString());

        events.clear();
        // With CAMERA denied, the activity finishes during setup and reports PERMISSION_FAILED.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(detect("ticket-6").get().isFinishing());
        assertEquals("[failed " + ErrorCode.PERMISSION_FAILED.getCode() + "]", events.toString());
    }

    @Test
    public void emptyTicketAndUnregisteredActivityFailWithTheirCodes() throws Exception {
        init();
        startDetect("");
        await(1);
        assertEquals("failed " + ErrorCode.TICKET_INVALID.getCode(), events.remove(0));

        // Removing FaceActivity from the package and turning on activity checks makes
        // startActivity throw, which the SDK reports as ACTIVITY_NO_REGISTER; nothing is recorded
        // as started.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, FaceActivity.class));
        shadowOf(app).checkActivities(true);
        startDetect("ticket-7");
        await(1);
        assertEquals("failed " + ErrorCode.ACTIVITY_NO_REGISTER.getCode(), events.remove(0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
