package stubs.camera;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for what the device camera films the user with in com.wellevia.fas.ui.FaceActivity. It
 * delivers NV21 preview frames (of the size given to start, every INTERVAL_MS on the main thread)
 * of a plain scene: a dark background and, while a face is in view, a bright oval of the width and
 * horizontal position given to setFace. Under Robolectric the test side's camera shadow
 * (FaceCameraShadow) hands them to android.hardware.Camera's preview callback. Whoever plays the
 * user (a test, a run) moves the face with setFace; setFace(0, ..) leaves the frame empty. At the
 * start a face fills 40% of the width, centred.
 */
public class FrameSource {
    public interface Callback {
        void onPreviewFrame(byte[] nv21, int width, int height);
    }

    public static final int INTERVAL_MS = 66;

    private static float faceWidth = 0.4f;
    private static float faceCenterX = 0.5f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private int width;
    private int height;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Callback cb = callback;
            if (cb != null) {
                handler.postDelayed(this, INTERVAL_MS);
                cb.onPreviewFrame(frame(width, height), width, height);
            }
        }
    };

    /**
     * @param widthFraction face width as a fraction of the frame width, 0 for no face
     * @param centerX       face centre as a fraction of the frame width
     */
    public static synchronized void setFace(float widthFraction, float centerX) {
        faceWidth = widthFraction;
        faceCenterX = centerX;
    }

    public void start(Callback callback, int width, int height) {
        stop();
        this.callback = callback;
        this.width = width;
        this.height = height;
        handler.post(tick);
    }

    public void stop() {
        callback = null;
        handler.removeCallbacks(tick);
    }

    private static synchronized byte[] frame(int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        float rx = faceWidth * width / 2;
        float ry = rx * 1.3f;
        float cx = faceCenterX * width;
        float cy = height / 2f;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = (x - cx) / rx;
                float dy = (y - cy) / ry;
                boolean face = rx > 0 && dx * dx + dy * dy <= 1;
                nv21[y * width + x] = (byte) (face ? 200 : 60);
            }
        }
        for (int i = width * height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        return nv21;
    }
}
