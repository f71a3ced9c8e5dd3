// Stand-in for ML Kit's barcode scanner, whose decoder is native Android code that can't run on
// this host: written from the app's calls only (QRCodeImageAnalyzer); ZXing does the decoding.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * The brightness of a camera frame's pixels, row by row, as the scanner reads them.
 */
public class InputImage {

    private final byte[] mLuminance;
    private final int mWidth;
    private final int mHeight;

    private InputImage(byte[] luminance, int width, int height) {
        mLuminance = luminance;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Copies the Y plane of a YUV frame (its first plane). QR codes are found at any rotation, so
     * the rotation is not needed.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luminance = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                luminance[row * width + col] =
                        buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
            }
        }
        return new InputImage(luminance, width, height);
    }

    public byte[] getLuminance() {
        return mLuminance;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
