/*
 * Logs in with a password for a user the server flags as needing a face check, and follows that
 * flow to its end. The SDK first shows a terms dialog with a contract page. Accepting it starts
 * FaceActivity, which reads camera frames from FrameSource, and the result goes to the facial
 * check endpoint with a facialToken, after which the account becomes current. Camera permission
 * and the face position are set before the login begins.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.webkit.WebView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.EvdavanPlatformLite;
import com.evdavan.sdk.lite.EvdavanLoginActionLite;
import com.evdavan.sdk.lite.OnLiteLoginStateListener;
import com.evdavan.sdk.lite.params.PasswordLoginParams;
import com.wellevia.fas.core.DetectManager;
import com.wellevia.fas.ui.FaceActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.camera.FrameSource;
import stubs.evdavan.EvdavanServer;

/**
 * A login the server holds back for a face check (12104): the face contract, the face SDK's camera
 * page, then the facial check with the captured face completes the login.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCheckLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void theFaceCheckCompletesAHeldBackLogin() throws Exception {
        // the face SDK stays initialised with the Application of an earlier test
        ReflectionHelpers.setField(DetectManager.getInstance(), "initialized", false);
        // The face page needs the camera permission, so it is granted on Robolectric's application
        // up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Sets the face position the frame source reports before the camera page starts reading
        // frames.
        FrameSource.setFace(0.4f, 0.5f);
        final EvdavanServer.User user = PlatformFixture.server.addUser("13600000001", "pass-f");
        user.faceRequired = true;
        final Activity game = PlatformFixture.startGame();
        // Logging out first makes the lite login below a fresh login rather than a resume of the
        // fixture's account.
        EvdavanPlatform.getInstance().logoutAccount(game);
        // The listener ignores state codes. Completion is checked instead by polling the current
        // account.
        EvdavanPlatformLite.getInstance().login(game, new EvdavanLoginActionLite(
                new PasswordLoginParams("13600000001", "pass-f"), true, new OnLiteLoginStateListener() {
                    public void onLoginStateChanged(int code) {
                    }
                }));

        // A one-element array lets the anonymous Callable hand back the dialog it finds, since
        // locals used inside it must be effectively final.
        final DialogFragment[] terms = new DialogFragment[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                terms[0] = (DialogFragment) game.getFragmentManager().findFragmentByTag("facial_terms_dialog");
                return terms[0] != null;
            }
        });
        WebView contract = (WebView) terms[0].getDialog().findViewById(game.getResources().getIdentifier("webview", "id",
                game.getPackageName()));
        // The contract page address is built on the server fixture's base URL.
        assertEquals(PlatformFixture.server.url() + "/facial/contract.html", shadowOf(contract).getLastLoadedUrl());
        terms[0].getDialog().findViewById(game.getResources().getIdentifier("btn_positive", "id",
                game.getPackageName())).performClick();
        // Builds the started FaceActivity. The two seconds of main-looper time that follow let it
        // take frames and send the check.
        PlatformFixture.startedActivity(FaceActivity.class);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        await(new Callable<Boolean>() {
            public Boolean call() {
                return EvdavanPlatform.getInstance().getCurrentAccount(game) != null;
            }
        });
        assertEquals(user.userId, EvdavanPlatform.getInstance().getCurrentAccount(game).getUserId());
        // The server clears faceRequired after the face check, and the recorded check request must
        // carry a facialToken.
        assertFalse(user.faceRequired);
        assertNotNull(PlatformFixture.server.received("/openApi/facial/check").get(0).get("facialToken"));
    }
}
