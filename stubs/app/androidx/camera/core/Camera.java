// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

/**
 * A camera bound to a lifecycle.
 */
public interface Camera {

    CameraControl getCameraControl();
}
