package stubs.camera;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the device camera that com.wellevia.fas.ui.FaceActivity films the user with. It
 * delivers NV21 preview frames (WIDTH x HEIGHT, every INTERVAL_MS on the main thread) of a plain
 * scene: a dark background and, while a face is in view, a bright oval of the width and horizontal
 * position given to setFace. Whoever plays the user (a test, a run) moves the face with setFace;
 * setFace(0, ..) leaves the frame empty. At the start a face fills 40% of the width, centred.
 */
public class FrameSource {
    public interface Callback {
        void onPreviewFrame(byte[] nv21, int width, int height);
    }

    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final int INTERVAL_MS = 66;

    private static float faceWidth = 0.4f;
    private static float faceCenterX = 0.5f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Callback cb = callback;
            if (cb != null) {
                handler.postDelayed(this, INTERVAL_MS);
                cb.onPreviewFrame(frame(), WIDTH, HEIGHT);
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

    public void start(Callback callback) {
        stop();
        this.callback = callback;
        handler.post(tick);
    }

    public void stop() {
        callback = null;
        handler.removeCallbacks(tick);
    }

    private static synchronized byte[] frame() {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        float rx = faceWidth * WIDTH / 2;
        float ry = rx * 1.3f;
        float cx = faceCenterX * WIDTH;
        float cy = HEIGHT / 2f;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                float dx = (x - cx) / rx;
                float dy = (y - cy) / ry;
                boolean face = rx > 0 && dx * dx + dy * dy <= 1;
                nv21[y * WIDTH + x] = (byte) (face ? 200 : 60);
            }
        }
        for (int i = WIDTH * HEIGHT; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        return nv21;
    }
}
