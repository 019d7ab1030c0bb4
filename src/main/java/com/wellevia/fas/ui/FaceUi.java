/*
 * Links FaceActivity, the camera and the engine session inherited from FasSession. The constructor
 * creates a session, start submits the ticket, and a successful onReady opens the camera and
 * starts preview frames. Each frame is drawn in grey and passed to fasDetect. The returned code
 * either updates the tip or ends the detection with a failure, while onResult ends it with the
 * token and data. finish() stops the camera and sets finished so nothing reports twice. release
 * frees the session when the activity is destroyed.
 */
package com.wellevia.fas.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellevia.fas.core.DetectManager;
import com.wellevia.fas.core.ErrorCode;
import com.wellevia.fas.jni.FasSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The FasSession FaceActivity runs: hands the ticket to the engine, feeds it the camera frames,
 * shows the preview and the current action, and reports the engine's result to the activity.
 * The static init configures the engine for all sessions.
 */
public class FaceUi extends FasSession implements Camera.PreviewCallback {
    private static final String TAG = "FAS_SDK";

    private final FaceActivity activity;
    private final ImageView preview;
    private final TextView tips;
    /**
     * Opened in the first successful onReady and set back to null by finish, so null means no
     * preview is running.
     */
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Engine session handle. It is 0 after release, which lets release free the session only once.
     */
    private long sessionId;
    private boolean finished;
    /**
     * The bitmap and pixel buffer are reused across frames and rebuilt only when the preview size
     * changes.
     */
    private Bitmap bitmap;
    private int[] pixels;

    /**
     * Configures the engine: app id, private key, device info, its workspace, and the model files,
     * copied from the assets into the workspace (a model missing from the assets is logged).
     */
    public static void init(Context context, String appId, String priKey, String deviceInfo) {
        // Models go under filesDir/wp_face/asset_model_dir, keeping their asset names.
        File workspace = new File(context.getFilesDir(), "wp_face");
        File models = new File(workspace, asset_model_dir);
        models.mkdirs();
        // Every init copies each file again over the previous copy. A failed copy is only logged,
        // and the loop goes on with the next model.
        for (String name : new String[]{blaze_model, pfld_model, clf_model, ssan_model, rnet_model}) {
            try (InputStream in = context.getAssets().open(asset_model_dir + "/" + name);
                 OutputStream out = new FileOutputStream(new File(models, name))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Log.w(TAG, "model " + name + " not copied: " + e);
            }
        }
        boolean debug = DetectManager.getInstance().isDebug();
        setDebug(debug);
        setAppId(appId);
        setPrivateKey(priKey);
        setCommonInfo(deviceInfo);
        setWorkspaceFolder(workspace.getAbsolutePath());
        setDefaultModelPath(models.getAbsolutePath(), blaze_model, clf_model, pfld_model, rnet_model);
        if (debug) {
            verifyModelConfig();
        }
    }

    FaceUi(FaceActivity activity, ImageView preview, TextView tips) {
        this.activity = activity;
        this.preview = preview;
        this.tips = tips;
        // The session exists from construction on, so start and the frame callbacks can use
        // sessionId straight away.
        sessionId = createSession();
    }

    /**
     * The engine checks the ticket and answers with onReady.
     */
    void start(String ticket, int requestId) {
        // The activity passes its detect index as the request id.
        checkTicket(sessionId, ticket, requestId);
    }

    void release(int reason) {
        // The camera is stopped first so no frame callback follows. The session is then freed once
        // and sessionId is set to 0.
        finish();
        if (sessionId != 0) {
            release(sessionId, reason);
            sessionId = 0;
        }
    }

    @Override
    public void onReady(boolean bSuccess, int nextAction, String imgUrl) {
        // A rejected ticket fails with the engine's last error. finish sets finished even though
        // the camera may not be open yet.
        if (!bSuccess) {
            finish();
            activity.onDetectFailed(getLastErrorCode(sessionId), getLastErrorMsg(sessionId));
            return;
        }
        if (DetectManager.getInstance().isDebug()) {
            Log.d(TAG, "onReady, action:" + nextAction);
        }
        // The tip string is picked by action number, e.g. action 2 shows wp_face_action_2.
        tips.setText(text("wp_face_action_" + nextAction));
        // A later onReady only changes the tip, because the camera is already open and keeps
        // running.
        if (camera == null) {
            camera = Camera.open();
            // The default preview size is read once; every frame is decoded with these dimensions.
            previewSize = camera.getParameters().getPreviewSize();
            try {
                // The preview needs a target to deliver frames, so an off-screen texture is used
                // and the ImageView shows the frames instead. A failure here is only logged, and
                // preview is still started.
                camera.setPreviewTexture(new SurfaceTexture(0));
            } catch (IOException e) {
                Log.w(TAG, "no preview texture: " + e);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] nv21, Camera camera) {
        int width = previewSize.width;
        int height = previewSize.height;
        show(nv21, width, height);
        // finished is checked after fasDetect returns. If anything called finish while fasDetect
        // ran, this frame's code is ignored and no second report is made.
        int code = fasDetect(sessionId, nv21, width, height);
        if (finished) {
            return;
        }
        switch (code) {
            // OK shows the engine's current action and the three face-position codes show a fixed
            // hint; detection keeps running in all four cases.
            case FAS_ERR_FACE_DETECT_OK:
                tips.setText(text("wp_face_action_" + getCurrentAction(sessionId)));
                break;
            case FAS_ERR_FACE_DETECT_FAILURE:
                tips.setText(text("wp_face_no_face"));
                break;
            case FAS_ERR_FACE_TOO_FAR:
                tips.setText(text("wp_face_too_far"));
                break;
            case FAS_ERR_FACE_PARTIAL:
                tips.setText(text("wp_face_partial"));
                break;
            // An action timeout is reported with the SDK's own DETECT_TIMEOUT code instead of the
            // engine's.
            case FAS_ERR_ACT_TIMEOUT:
                finish();
                activity.onDetectFailed(ErrorCode.DETECT_TIMEOUT.getCode(), ErrorCode.DETECT_TIMEOUT.getMessage());
                break;
            // Any other code ends the detection and is passed on as it is, with the engine's last
            // message.
            default:
                finish();
                activity.onDetectFailed(code, getLastErrorMsg(sessionId));
                break;
        }
    }

    @Override
    public void onResult(boolean success, String requestId, byte[] encryptedData, String signature, int faceDate, String imgUrl) {
        // The camera stops before the report. The engine's requestId becomes the caller's token
        // and encryptedData becomes its data; the signature is only logged.
        finish();
        if (DetectManager.getInstance().isDebug()) {
            Log.d(TAG, "onResult " + success + ", requestId:" + requestId + ", signature:" + signature);
        }
        if (success) {
            activity.onDetectSuccess(requestId, encryptedData);
        } else {
            activity.onDetectFailed(getLastErrorCode(sessionId), getLastErrorMsg(sessionId));
        }
    }

    /**
     * Can run more than once, because the camera is released only while it is non-null. The
     * preview callback is cleared before stopPreview so no more frames arrive.
     */
    private void finish() {
        finished = true;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private String text(String name) {
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        // An id of 0 means the package has no such string, and it is shown as empty text.
        return id == 0 ? "" : activity.getString(id);
    }

    /**
     * Shows the frame's luma plane as a grey picture.
     */
    private void show(byte[] nv21, int width, int height) {
        // pixels always holds width*height entries, so the loop below reads exactly one frame's
        // luma.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
        }
        // NV21 starts with width*height luma bytes, one per pixel, followed by chroma, and only
        // that first part is read. Y=0x80 gives the opaque grey 0xff808080.
        for (int i = 0; i < pixels.length; i++) {
            int y = nv21[i] & 0xff;
            pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        preview.setImageBitmap(bitmap);
    }
}
