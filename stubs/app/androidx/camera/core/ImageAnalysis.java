// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Hands the camera's frames to an analyzer on its executor, one at a time: frames that come while
 * one is still open are dropped (STRATEGY_KEEP_ONLY_LATEST).
 */
public final class ImageAnalysis extends UseCase {

    private static final String TAG = ImageAnalysis.class.getSimpleName();

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor mExecutor;
    private Analyzer mAnalyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(@NonNull Executor executor, @NonNull Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    /** Hands a frame to the analyzer; with no analyzer set yet, the frame is closed at once. */
    void analyze(ImageProxy frame) {
        Analyzer analyzer = mAnalyzer;
        if (analyzer == null) {
            frame.close();
            return;
        }
        mExecutor.execute(() -> analyzer.analyze(frame));
    }

    /**
     * Looks at frames.
     */
    public interface Analyzer {

        void analyze(@NonNull ImageProxy image);
    }

    /**
     * Builds an analysis. The image file camera has one size, the file's own, and always keeps
     * only the latest frame, so the target size and the strategy are only logged.
     */
    public static final class Builder {

        private Size mTargetResolution;
        private int mBackpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setTargetResolution(@NonNull Size resolution) {
            mTargetResolution = resolution;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            mBackpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            Log.v(TAG, "target resolution " + mTargetResolution + ", strategy " + mBackpressureStrategy);
            return new ImageAnalysis();
        }
    }
}
