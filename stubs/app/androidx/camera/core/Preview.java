// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

import android.graphics.Bitmap;

/**
 * Shows the camera's frames through a surface provider (a PreviewView's).
 */
public final class Preview extends UseCase {

    private SurfaceProvider mSurfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        mSurfaceProvider = surfaceProvider;
    }

    /** Shows a frame, when there is somewhere to show it. */
    void show(Bitmap frame) {
        if (mSurfaceProvider != null) {
            mSurfaceProvider.onFrame(frame);
        }
    }

    /**
     * Where the frames are shown.
     */
    public interface SurfaceProvider {

        void onFrame(Bitmap frame);
    }

    /**
     * Builds a preview.
     */
    public static final class Builder {

        public Preview build() {
            return new Preview();
        }
    }
}
