// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

/**
 * Which camera to bind, by the way its lens faces.
 */
public final class CameraSelector {

    public static final int LENS_FACING_BACK = 1;

    private final int mLensFacing;

    private CameraSelector(int lensFacing) {
        mLensFacing = lensFacing;
    }

    public int getLensFacing() {
        return mLensFacing;
    }

    /**
     * Builds a selector.
     */
    public static final class Builder {

        private int mLensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(mLensFacing);
        }
    }
}
