/*
 * Callbacks for the outcome of scanning one camera frame for QR codes.
 */
package se.jalnobex.espressolog.android.qrcode;

public interface QRCodeFoundListener
{
    void onCodeFound(String code);
    void onCodeNotFound();
}
