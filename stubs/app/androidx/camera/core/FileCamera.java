// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The camera of this host: the image file that the system property {@value #PROPERTY_IMAGE} names,
 * read anew for each frame, so a run can change what the camera sees. While started, it takes a
 * frame every {@value #FRAME_INTERVAL_MS} ms, shows it in the bound previews and hands it, as a
 * YUV_420_888 frame, to the bound analyses. Without a readable file it takes no frames.
 */
public class FileCamera implements Camera, CameraControl {

    private static final String TAG = FileCamera.class.getSimpleName();

    public static final String PROPERTY_IMAGE = "camera.image";

    private static final long FRAME_INTERVAL_MS = 100;

    private final UseCase[] mUseCases;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mFrameOpen = false;

    private final Runnable mFrameRunnable = new Runnable() {
        @Override
        public void run() {
            takeFrame();
            mHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public FileCamera(UseCase... useCases) {
        mUseCases = useCases;
    }

    public void start() {
        Log.v(TAG, "start: " + System.getProperty(PROPERTY_IMAGE));
        mHandler.removeCallbacks(mFrameRunnable);
        mHandler.post(mFrameRunnable);
    }

    public void stop() {
        Log.v(TAG, "stop");
        mHandler.removeCallbacks(mFrameRunnable);
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    /** A picture in a file is always in focus and lit as it is: nothing to set. */
    @Override
    public void startFocusAndMetering(FocusMeteringAction action) {
        Log.v(TAG, "focus and metering " + action);
    }

    private void takeFrame() {
        String path = System.getProperty(PROPERTY_IMAGE);
        Bitmap bitmap = null;
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.w(TAG, e.toString());
            }
        }
        if (bitmap == null) {
            Log.w(TAG, "no image in " + path);
            return;
        }
        for (UseCase useCase : mUseCases) {
            if (useCase instanceof Preview) {
                ((Preview) useCase).show(bitmap);
            }
            if (useCase instanceof ImageAnalysis && !mFrameOpen) {
                mFrameOpen = true;
                ((ImageAnalysis) useCase).analyze(new FileFrame(bitmap, () -> mFrameOpen = false));
            }
        }
    }
}
