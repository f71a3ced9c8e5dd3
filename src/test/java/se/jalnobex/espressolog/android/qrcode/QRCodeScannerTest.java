/*
 * Tests the QR scanner screen by drawing QR codes into PNG files and pointing the camera's image
 * property at them, then opening the scanner through the refractometer settings menu. One test
 * checks that a code carrying a device address shows a Connect button. Clicking it finishes the
 * scanner and opens a GATT connection to that device. The other test checks that codes without a
 * usable address leave the button hidden. The property set by showQRCode outlives each test, so
 * tearDown clears it.
 */
package se.jalnobex.espressolog.android.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.FileCamera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.refractometer.Refractometer;

/**
 * The QR scanner, opened from the refractometer settings, with the camera looking at QR codes
 * written to an image file (the file that the system property camera.image names).
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeScannerTest {

    /**
     * The address is put into the scanned URL and also looked up through the default adapter, so
     * both sides must use this same value for the GATT count check to see the connection.
     */
    private static final String ADDRESS = "C4:7F:51:0A:2B:3D";

    @After
    public void tearDown() {
        // Without this, a later test could start its scanner on the previous test's code.
        System.clearProperty(FileCamera.PROPERTY_IMAGE);
    }

    @Test
    public void scannedAddressIsTakenByTheRefractometer() throws Exception {
        // The image must be in place before openScanner, so the camera has a code to read as soon
        // as the scanner starts.
        showQRCode("https://digitizefluid.example/r2?device=" + ADDRESS, "qr-address");
        QRCodeScanner scanner = openScanner();
        Button connect = scanner.findViewById(R.id.qrCodeFoundButton);
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertEquals("Connect", connect.getText().toString());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The count is taken before the click, so the later check sees only the connection made by
        // Connect.
        int connections = shadowOf(device).getBluetoothGatts().size();
        connect.performClick();
        AppHost.idle(1000);

        assertTrue(scanner.isFinishing());
        assertTrue(shadowOf(device).getBluetoothGatts().size() > connections);
        assertEquals(2, Refractometer.getInstance().getConnectionState());
    }

    @Test
    public void codesWithoutAnAddressOfferNothing() throws Exception {
        showQRCode("https://digitizefluid.example/r2", "qr-no-address");
        QRCodeScanner scanner = openScanner();
        Button connect = scanner.findViewById(R.id.qrCodeFoundButton);
        assertEquals(View.INVISIBLE, connect.getVisibility());

        // an address, but not from the refractometer's maker
        showQRCode("device " + ADDRESS, "qr-other");
        // The property now names the second file; the idle gives the running scanner time to read
        // it before the button is checked again.
        AppHost.idle(1000);
        assertEquals(View.INVISIBLE, connect.getVisibility());
    }

    /** Opens the refractometer settings from the drawer and the scanner from their menu. */
    private static QRCodeScanner openScanner() {
        MainActivity activity = AppHost.start().get();
        AppHost.openDrawerItem(activity, 11);
        // The settings page is found by its fragment tag, so getView is non-null only once
        // openDrawerItem has shown that page.
        Toolbar toolbar = activity.getSupportFragmentManager()
                .findFragmentByTag("se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_REFRACTOMETER")
                .getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_scan, 0);
        // The permission is granted after the scan action starts the activity but before that
        // activity is launched, so the scanner comes up with camera access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return AppHost.launchStarted(QRCodeScanner.class).get();
    }

    /** Puts a QR code of the text in front of the camera: a PNG file that the camera reads. */
    private static void showQRCode(String text, String name) throws Exception {
        // ZXing scales the code, quiet zone included, to fill a 400 by 400 matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set modules become opaque black and all others opaque white, giving the camera
                // full contrast.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // A distinct name per code keeps the two files of one test from overwriting each other.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect and the modules
            // survive intact.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The absolute path lets the camera find the file whatever its working directory is.
        System.setProperty(FileCamera.PROPERTY_IMAGE, file.getAbsolutePath());
    }
}
