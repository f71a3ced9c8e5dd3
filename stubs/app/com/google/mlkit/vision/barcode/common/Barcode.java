// Stand-in for ML Kit's barcode scanner, whose decoder is native Android code that can't run on
// this host: written from the app's calls only (QRCodeImageAnalyzer); ZXing does the decoding.
package com.google.mlkit.vision.barcode.common;

/**
 * A code found in an image, with the text that it holds.
 */
public class Barcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String mRawValue;

    public Barcode(String rawValue) {
        mRawValue = rawValue;
    }

    public String getRawValue() {
        return mRawValue;
    }
}
