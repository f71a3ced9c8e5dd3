// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.lifecycle;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FileCamera;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Binds use cases to the camera (the image file camera, the only one) for as long as a
 * lifecycle is started.
 */
public final class ProcessCameraProvider {

    private static final String TAG = ProcessCameraProvider.class.getSimpleName();

    private ProcessCameraProvider() {
    }

    /** The provider, in a future that has already completed. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(@NonNull Context context) {
        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(new ProcessCameraProvider());
            return "ProcessCameraProvider";
        });
    }

    /** The camera takes frames while the owner is started, and stops when it stops. */
    public Camera bindToLifecycle(@NonNull LifecycleOwner owner, @NonNull CameraSelector selector,
            UseCase... useCases) {
        Log.v(TAG, "bind " + useCases.length + " use cases, lens facing " + selector.getLensFacing());
        FileCamera camera = new FileCamera(useCases);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                camera.start();
            } else if (event == Lifecycle.Event.ON_STOP) {
                camera.stop();
            }
        });
        return camera;
    }
}
