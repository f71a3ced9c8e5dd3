// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

/**
 * A point of the camera's view, in 0..1 of its width and height.
 */
public final class MeteringPoint {

    private final float mX;
    private final float mY;

    MeteringPoint(float x, float y) {
        mX = x;
        mY = y;
    }

    @Override
    public String toString() {
        return "(" + mX + ", " + mY + ")";
    }
}
