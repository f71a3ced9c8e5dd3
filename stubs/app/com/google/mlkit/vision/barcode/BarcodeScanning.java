// Stand-in for ML Kit's barcode scanner, whose decoder is native Android code that can't run on
// this host: written from the app's calls only (QRCodeImageAnalyzer); ZXing does the decoding.
package com.google.mlkit.vision.barcode;

/**
 * Hands out scanners.
 */
public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
