/*
 * Scans camera frames for QR codes with an ML Kit barcode scanner and reports the results to a
 * QRCodeFoundListener. CameraX calls analyze once per frame. Each frame is wrapped as an
 * InputImage and processed asynchronously, and the ImageProxy is closed in the completion callback
 * after the scan has finished.
 */
package se.jalnobex.espressolog.android.qrcode;

import android.graphics.ImageFormat;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.util.List;

public class QRCodeImageAnalyzer implements ImageAnalysis.Analyzer
{
    private static final String TAG     = QRCodeImageAnalyzer.class.getSimpleName();
    private QRCodeFoundListener mListener;

    public QRCodeImageAnalyzer(QRCodeFoundListener listener)
    {
        mListener = listener;
    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy)
    {
        // Only YUV 4:2:0, 4:2:2 and 4:4:4 frames are passed to the scanner.
        if (imageProxy.getFormat() == ImageFormat.YUV_420_888
                || imageProxy.getFormat() == ImageFormat.YUV_422_888
                || imageProxy.getFormat() == ImageFormat.YUV_444_888)
        {
            ByteBuffer yBuffer  = imageProxy.getPlanes()[0].getBuffer();
            byte[] ySafeBuffer  = new byte[yBuffer.capacity()];
            yBuffer.get(ySafeBuffer);

            // A rotation of 0 is passed, so codes are searched for in the frame exactly as the
            // camera delivered it.
            InputImage image    = InputImage.fromMediaImage(imageProxy.getImage(), 0);

            // A new client limited to QR codes is created for every frame and closed in the
            // callback.
            BarcodeScanner scanner  = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());

            scanner.process(image)
                    .addOnCompleteListener(new OnCompleteListener<List<Barcode>>()
                    {
                        @Override
                        public void onComplete(Task<List<Barcode>> task)
                        {
                            // On failure neither listener method is called, but the frame and the
                            // client are still closed.
                            if (!task.isSuccessful())
                            {
                                scanner.close();
                                imageProxy.close();
                                return;
                            }
                            List<Barcode> result    = task.getResult();
                            // Each code in the frame gets its own onCodeFound call; an empty
                            // result calls onCodeNotFound once.
                            if (result.size() > 0)
                            {
                                for (int i = 0; i < result.size(); i++)
                                {
                                    String code     = result.get(i).getRawValue();
                                    mListener.onCodeFound(code);
                                }
                            }
                            else
                            {
                                mListener.onCodeNotFound();
                            }
                            // Closing the proxy only here keeps the image valid until the scanner
                            // is done with it, and CameraX holds back further frames for this
                            // analyzer until it is closed.
                            imageProxy.close();
                            scanner.close();
                        }
                    });
        }
    }

}
