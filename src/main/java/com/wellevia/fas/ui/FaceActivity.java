/*
 * Hosts one face detection. onCreate takes the request for the intent's detect index, registers a
 * close handle with DetectManager, loads the layout and, with the camera permission, starts a
 * FaceUi session on the ticket. FaceUi calls back into onDetectSuccess or onDetectFailed. The
 * reported flag lets only the first of success, failure, user close, going to the background or
 * close() act, and every one of those paths finishes the activity. onDestroy releases the session
 * with the reason recorded when the result was reported, then unregisters the handle.
 */
package com.wellevia.fas.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellevia.fas.DetectCallback;
import com.wellevia.fas.OnUserCloseDetectCallback;
import com.wellevia.fas.core.DetectManager;
import com.wellevia.fas.core.ErrorCode;

/**
 * The detection screen DetectManager.startDetect opens: takes the callbacks of its detect index,
 * runs a FaceUi session on the ticket and reports the result once, then finishes. Closing it
 * (close button or back) reports onUserCloseDetect; going to the background fails the detection;
 * FasSDK.closeDetect closes it without a report.
 */
public class FaceActivity extends Activity {
    private static final String TAG = "FAS_SDK";
    /**
     * Reason codes handed to FaceUi.release when the screen is destroyed.
     */
    private static final int RELEASE_SUCCESS = 0;
    private static final int RELEASE_FAILED = 1;
    private static final int RELEASE_CLOSED = 2;

    private DetectManager.DetectRequest request;
    private DetectManager.ActivityHandle handle;
    private FaceUi faceUi;
    /**
     * Set before any callback runs, so later events such as onStop or a second close find it
     * already set and stay quiet.
     */
    private boolean reported;
    /**
     * Success and failure reports overwrite this; user close and close() leave it at
     * RELEASE_CLOSED.
     */
    private int releaseReason = RELEASE_CLOSED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int detectIndex = getIntent().getIntExtra("key_detect_index", -1);
        String ticket = getIntent().getStringExtra("key_ticket");
        request = DetectManager.getInstance().removeDetect(detectIndex);
        // This return comes before any view or FaceUi exists, so faceUi and handle stay null and
        // onDestroy skips both.
        if (request == null) {
            // Its callbacks were taken already (e.g. recreated after the process died): nobody to report to.
            reported = true;
            finish();
            return;
        }
        handle = new DetectManager.ActivityHandle(this);
        DetectManager.getInstance().setCloseCallback(handle);
        if (DetectManager.getInstance().isDebug()) {
            Log.d(TAG, "FaceActivity, index:" + detectIndex);
        }

        // Layout and view ids are resolved by name at run time; 0 means the package has no such
        // resource.
        int layout = getResources().getIdentifier("wp_face_activity", "layout", getPackageName());
        if (layout == 0) {
            onDetectFailed(ErrorCode.ACTIVITY_OPEN_FAILED.getCode(), ErrorCode.ACTIVITY_OPEN_FAILED.getMessage());
            return;
        }
        setContentView(layout);
        findViewById(id("wp_face_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClose();
            }
        });
        // Checked before FaceUi is built, so no engine session or camera is opened without the
        // permission.
        if (checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            onDetectFailed(ErrorCode.PERMISSION_FAILED.getCode(), ErrorCode.PERMISSION_FAILED.getMessage());
            return;
        }
        faceUi = new FaceUi(this, (ImageView) findViewById(id("wp_face_preview")), (TextView) findViewById(id("wp_face_tips")));
        faceUi.start(ticket, detectIndex);
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    @Override
    public void onBackPressed() {
        onUserClose();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a real move to the background fails the detection. It is skipped after a report,
        // while the activity is finishing, and during a configuration change such as rotation.
        if (!reported && !isFinishing() && !isChangingConfigurations()) {
            onDetectFailed(ErrorCode.ACTIVITY_BACKGROUND.getCode(), ErrorCode.ACTIVITY_BACKGROUND.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // faceUi is null when onCreate ended early, so there is no session to free.
        if (faceUi != null) {
            faceUi.release(releaseReason);
        }
        if (handle != null) {
            // Undoes the setCloseCallback of onCreate.
            DetectManager.getInstance().clearCloseCallback(handle);
        }
    }

    /**
     * FasSDK.closeDetect: the caller ends the detection, nothing is reported.
     */
    public void close() {
        // Sets reported without calling any callback, so neither onStop nor onUserClose reports
        // afterwards.
        reported = true;
        finish();
    }

    void onDetectSuccess(String token, byte[] data) {
        if (reported) {
            return;
        }
        reported = true;
        releaseReason = RELEASE_SUCCESS;
        DetectCallback callback = request.getDetectCallback();
        if (callback != null) {
            callback.onSuccess(token, data);
        }
        finish();
    }

    void onDetectFailed(int code, String msg) {
        if (reported) {
            return;
        }
        reported = true;
        releaseReason = RELEASE_FAILED;
        if (DetectManager.getInstance().isDebug()) {
            Log.d(TAG, "detect failed: " + code + " " + msg);
        }
        DetectCallback callback = request.getDetectCallback();
        if (callback != null) {
            callback.onFailed(code, msg);
        }
        finish();
    }

    /**
     * Back and the close button both arrive here. finish runs even when a result was already
     * reported, so a late press still closes the screen.
     */
    private void onUserClose() {
        if (!reported) {
            reported = true;
            OnUserCloseDetectCallback callback = request.getUserCloseCallback();
            if (callback != null) {
                callback.onUserCloseDetect();
            }
        }
        finish();
    }
}
