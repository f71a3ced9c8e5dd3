// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

/**
 * Turns points of a view of the given size into metering points.
 */
public class MeteringPointFactory {

    private final float mWidth;
    private final float mHeight;

    public MeteringPointFactory(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x / mWidth, y / mHeight);
    }
}
