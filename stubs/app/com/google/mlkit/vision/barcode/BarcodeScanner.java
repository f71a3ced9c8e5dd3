// Stand-in for ML Kit's barcode scanner, whose decoder is native Android code that can't run on
// this host: written from the app's calls only (QRCodeImageAnalyzer); ZXing does the decoding.
package com.google.mlkit.vision.barcode;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the QR codes in an image with ZXing, when its options ask for QR codes (the only format
 * that it reads). The task is complete when it is handed back; its listeners run on the main
 * thread.
 */
public class BarcodeScanner {

    private static final String TAG = BarcodeScanner.class.getSimpleName();

    private final BarcodeScannerOptions mOptions;

    BarcodeScanner(BarcodeScannerOptions options) {
        mOptions = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        if ((mOptions.getFormats() & Barcode.FORMAT_QR_CODE) != 0) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(),
                    image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            try {
                for (Result result : new QRCodeMultiReader().decodeMultiple(
                        new BinaryBitmap(new HybridBinarizer(source)))) {
                    barcodes.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException e) {
                // no code in the image
            }
        }
        Log.v(TAG, "barcodes=" + barcodes.size());
        return Tasks.forResult(barcodes);
    }

    /** ML Kit's scanner frees its native detector here; ZXing holds nothing to free. */
    public void close() {
    }
}
