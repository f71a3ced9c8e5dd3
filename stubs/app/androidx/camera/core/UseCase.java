// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

/**
 * What a camera is bound for: a preview of its frames or an analysis of them.
 */
public abstract class UseCase {
}
