// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * One frame of the image file camera, in YUV_420_888 (full range BT.601): only its Y plane of
 * every pixel, the one plane that the scanner reads.
 */
final class FileFrame implements ImageProxy {

    private final FrameImage mImage;
    private final Runnable mOnClose;

    FileFrame(Bitmap bitmap, Runnable onClose) {
        mImage = new FrameImage(bitmap);
        mOnClose = onClose;
    }

    @Override
    public int getFormat() {
        return mImage.getFormat();
    }

    @Override
    public PlaneProxy[] getPlanes() {
        Image.Plane[] planes = mImage.getPlanes();
        PlaneProxy[] proxies = new PlaneProxy[planes.length];
        for (int i = 0; i < planes.length; i++) {
            Image.Plane plane = planes[i];
            proxies[i] = plane::getBuffer;
        }
        return proxies;
    }

    @Override
    public Image getImage() {
        return mImage;
    }

    @Override
    public void close() {
        mImage.close();
        mOnClose.run();
    }

    /**
     * The frame as an android.media.Image.
     */
    private static final class FrameImage extends Image {

        private final int mWidth;
        private final int mHeight;
        private final long mTimestamp = System.nanoTime();
        private final Image.Plane[] mPlanes;

        FrameImage(Bitmap bitmap) {
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
            int[] pixels = new int[mWidth * mHeight];
            bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);

            byte[] y = new byte[mWidth * mHeight];
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                y[i] = (byte) ((77 * Color.red(pixel) + 150 * Color.green(pixel) + 29 * Color.blue(pixel)) >> 8);
            }
            mPlanes = new Image.Plane[] {new FramePlane(y, mWidth)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        // Hidden members that android.media.Image leaves abstract: no transform, no scaling.
        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            return mPlanes;
        }

        /** The pixels are plain arrays: nothing to give back. */
        @Override
        public void close() {
        }
    }

    /**
     * One plane, with one byte per pixel.
     */
    private static final class FramePlane extends Image.Plane {

        private final ByteBuffer mBuffer;
        private final int mRowStride;

        FramePlane(byte[] bytes, int rowStride) {
            mBuffer = ByteBuffer.wrap(bytes);
            mRowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
