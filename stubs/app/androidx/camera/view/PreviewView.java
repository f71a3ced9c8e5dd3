// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/**
 * Shows a preview's frames, filling the view and cropped at its centre.
 */
public class PreviewView extends FrameLayout {

    private static final String TAG = PreviewView.class.getSimpleName();

    private final ImageView mFrameView;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFrameView = new ImageView(context);
        mFrameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mFrameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The frames are drawn by an image view, whichever mode is asked for. */
    public void setImplementationMode(ImplementationMode mode) {
        Log.v(TAG, "implementation mode " + mode);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return mFrameView::setImageBitmap;
    }

    /** Metering points of this view, in 0..1 of its width and height. */
    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight());
    }

    /**
     * How the preview is drawn.
     */
    public enum ImplementationMode {
        PERFORMANCE
    }
}
