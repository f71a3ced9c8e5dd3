// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

/**
 * Controls of a bound camera.
 */
public interface CameraControl {

    void startFocusAndMetering(FocusMeteringAction action);
}
