// Stand-in for ML Kit's barcode scanner, whose decoder is native Android code that can't run on
// this host: written from the app's calls only (QRCodeImageAnalyzer); ZXing does the decoding.
package com.google.mlkit.vision.barcode;

/**
 * The formats that a scanner looks for (Barcode.FORMAT_* flags).
 */
public class BarcodeScannerOptions {

    private final int mFormats;

    private BarcodeScannerOptions(int formats) {
        mFormats = formats;
    }

    int getFormats() {
        return mFormats;
    }

    /**
     * Builds options.
     */
    public static class Builder {

        private int mFormats;

        public Builder setBarcodeFormats(int... formats) {
            mFormats = 0;
            for (int format : formats) {
                mFormats |= format;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(mFormats);
        }
    }
}
