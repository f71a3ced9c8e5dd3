// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A camera frame handed to an analyzer. No further frame comes until it is closed.
 */
public interface ImageProxy {

    int getFormat();

    PlaneProxy[] getPlanes();

    Image getImage();

    void close();

    /**
     * One plane of the frame's pixels.
     */
    interface PlaneProxy {

        ByteBuffer getBuffer();
    }
}
