// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Points for auto focus (FLAG_AF), auto exposure (FLAG_AE) and auto white balance (FLAG_AWB).
 */
public final class FocusMeteringAction {

    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;
    public static final int FLAG_AWB = 4;

    private final List<String> mPoints;

    private FocusMeteringAction(List<String> points) {
        mPoints = points;
    }

    @Override
    public String toString() {
        return mPoints.toString();
    }

    /**
     * Builds an action from its points.
     */
    public static final class Builder {

        private final List<String> mPoints = new ArrayList<>();

        public Builder(MeteringPoint point, int flags) {
            addPoint(point, flags);
        }

        public Builder addPoint(MeteringPoint point, int flags) {
            mPoints.add(point + " flags " + flags);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(mPoints);
        }
    }
}
