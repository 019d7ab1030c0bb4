/*
 * Tests scan-code login from both ends in one JVM. A QrCodePoller plays the PC and polls the
 * server for a code fetched through ThemeApi, while the logged-in game opens ScanCodeActivity. The
 * camera preview is then fed frames rendered from that same code. Before anything starts, the test
 * grants the camera permission, registers one camera and gives media a duration. It then wires the
 * preview surface by hand, pushes frames until the server marks the code scanned, clicks the
 * confirm layout and waits for the poller's LOGIN_SUCCESS. Private scanner fields are read through
 * the reflective field helper.
 */
package com.evdavan.sdk.ui.scanCode;

import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.pay;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.pay.bean.PayEvent;
import com.evdavan.pay.qrcode.QrCodePoller;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.api.ThemeApi;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.camera.QrFrames;
import stubs.evdavan.EvdavanServer;

/**
 * Scan code: a PC shows a login QR code, the logged-in phone scans it with the camera (the stand-in camera films
 * the code) and confirms, and the PC's poller learns the login with the phone's user.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {
    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void theScannedPcCodeIsConfirmedAndThePcLogsIn() throws Exception {
        // Without the granted permission and a registered camera with id 0, the scanner has no
        // camera to open in this environment.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // the scanner's beep sound
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // MediaInfo(100, 0) gives every data source a 100 ms duration and no preparation
            // delay.
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        Activity game = PlatformFixture.startGame();
        final EvdavanServer.User me = PlatformFixture.login("phone");
        final String pcCode = new ThemeApi(game).getQrCodeInfo().getData().getQrContent();
        final List<PayEvent> pcLogin = new ArrayList<>();
        QrCodePoller pc = new QrCodePoller(game, 0);
        // Only LOGIN_SUCCESS events are kept, so pcLogin stays empty until the phone confirms.
        pc.setListener(new QrCodePoller.QrLoginListener() {
            public void onStateChanged(QrCodePoller.QrLoginState state, PayEvent data) {
                if (state == QrCodePoller.QrLoginState.LOGIN_SUCCESS) {
                    pcLogin.add(data);
                }
            }
        });
        // Polling starts before the phone scans, so the PC side is already waiting on this code.
        pc.startPolling(game, pcCode);

        EvdavanPlatform.getInstance().startScanCode(game);
        final Intent[] started = new Intent[1];
        final Activity gameActivity = game;
        // The scanner intent may be recorded only after queued work runs, so the test waits for
        // it; the one-slot array lets the anonymous Callable hand the intent back.
        await(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(gameActivity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        final Activity scanner = Robolectric.buildActivity(ScanCodeActivity.class, started[0]).setup().get();
        BarcodeView preview = ((DecoratedBarcodeView) scanner.findViewById(id(scanner, "barcode_scanner"))).getBarcodeView();
        // Runs queued main-looper work before the preview's surface field is read.
        PlatformFixture.idle();
        // The preview holds either a SurfaceView or a TextureView, and only the one that is set is
        // used; Robolectric creates no real surface, so its creation callbacks are fired by hand.
        SurfaceView surface = (SurfaceView) field(preview, "surfaceView");
        if (surface != null) {
            SurfaceHolder holder = surface.getHolder();
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
            }
        } else {
            android.view.TextureView texture = (android.view.TextureView) field(preview, "textureView");
            android.graphics.SurfaceTexture surfaceTexture = new android.graphics.SurfaceTexture(0);
            texture.setSurfaceTexture(surfaceTexture);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, texture.getWidth(), texture.getHeight());
        }
        // Each pass reads the camera and preview size from the scanner's camera manager, which may
        // not exist yet, and feeds one NV21 frame of the code at that size. At most 100 passes
        // with 50 ms sleeps run, stopping as soon as the server's qrState for the code leaves 0.
        for (int i = 0; i < 100 && pay.qrState(pcCode) == 0; i++) {
            Object manager = field(field(preview, "cameraInstance"), "cameraManager");
            Camera camera = (Camera) field(manager, "camera");
            Object size = field(manager, "previewSize");
            if (camera != null && size != null) {
                int width = (Integer) field(size, "width");
                int height = (Integer) field(size, "height");
                shadowOf(camera).invokePreviewCallback(QrFrames.nv21(pcCode, width, height));
            }
            PlatformFixture.idle();
            Thread.sleep(50);
        }
        // State 1 is the value the loop waited for after the scan.
        assertEquals("scanned", 1, (int) pay.qrState(pcCode));

        // After the scan the confirm layout appears; its presence shows the screen has switched.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return scanner.findViewById(id(scanner, "lib_login_layout")) != null;
            }
        });
        assertEquals("Switch account", ((TextView) scanner.findViewById(id(scanner, "lib_change_account"))).getText().toString());
        // Clicking the layout confirms the login; each pass advances the main looper by 3 seconds
        // so the poller's delayed work runs.
        scanner.findViewById(id(scanner, "lib_login_layout")).performClick();
        for (int i = 0; i < 100 && pcLogin.isEmpty(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(3, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertEquals(1, pcLogin.size());
        // The PC's login carries the phone user's id, not a new account.
        assertEquals(me.userId, pcLogin.get(0).getUserId());
    }

    /**
     * Walks from the object's class up its superclasses, so private fields declared in a parent
     * are found; NoSuchFieldException is thrown only when no class in the chain declares the name.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
