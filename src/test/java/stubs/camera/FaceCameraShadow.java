package stubs.camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device camera under Robolectric (robolectric.properties registers it for every test and the start): while a
 * preview runs with a preview callback set by setPreviewCallback, FrameSource films the user for it, in frames of the
 * camera's preview size. The QR scanner's one-shot callback is left to its test (QrFrames).
 */
@Implements(Camera.class)
public class FaceCameraShadow extends ShadowCamera implements FrameSource.Callback {
    private final FrameSource frameSource = new FrameSource();
    private boolean filming;

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        filming = callback != null;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (filming) {
            Camera.Size size = getParameters().getPreviewSize();
            frameSource.start(this, size.width, size.height);
        }
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        frameSource.stop();
    }

    @Override
    public void onPreviewFrame(byte[] nv21, int width, int height) {
        invokePreviewCallback(nv21);
    }
}
