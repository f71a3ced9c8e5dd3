// Stand-in for CameraX (androidx.camera), since this host has no camera: written from the app's
// calls only (QRCodeScanner, QRCodeImageAnalyzer). The camera is an image file (see FileCamera).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * One frame of the image file camera, in YUV_420_888 (full range BT.601): a Y plane of every
 * pixel and U and V planes of every second pixel of every second row.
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

            int chromaWidth = (mWidth + 1) / 2;
            byte[] y = new byte[mWidth * mHeight];
            byte[] u = new byte[chromaWidth * ((mHeight + 1) / 2)];
            byte[] v = new byte[u.length];
            for (int row = 0; row < mHeight; row++) {
                for (int col = 0; col < mWidth; col++) {
                    int pixel = pixels[row * mWidth + col];
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    y[row * mWidth + col] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int i = (row / 2) * chromaWidth + col / 2;
                        u[i] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                        v[i] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    }
                }
            }
            mPlanes = new Image.Plane[] {
                    new FramePlane(y, mWidth), new FramePlane(u, chromaWidth), new FramePlane(v, chromaWidth)};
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
