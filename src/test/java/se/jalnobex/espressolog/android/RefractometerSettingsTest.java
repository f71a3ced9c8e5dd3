/*
 * Checks the refractometer settings screen, opened through SensorHost from drawer row 11, with two
 * simulated DiFluid R2 devices. The test picks the model at position 2 of the model dialog,
 * connects from the toolbar icon and checks the first two settings writes the app sends. It then
 * pairs the connected device, which is stored under pref_paired_refractometer_data. After a
 * disconnect, the app keeps scanning without asking the unpaired device to connect until the
 * paired one comes back. Forgetting clears the preference and the button reads Pair again.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.DiFluidR2;
import se.jalnobex.espressolog.android.refractometer.Refractometer;

/**
 * The refractometer's settings screen (drawer row 11) with the DiFluid R2: choosing the model,
 * connecting from the toolbar icon, its hardware, pairing, connecting only to the paired one,
 * forgetting it, and disconnecting.
 */
@RunWith(NativeLibraryTestRunner.class)
public class RefractometerSettingsTest {

    @Rule
    public final SensorHost.App mApp = new SensorHost.App();

    @Before
    public void setUp() {
        BluetoothHost.bluetoothOn();
    }

    private static String text(Fragment fragment, int viewId) {
        return SensorHost.text(fragment, viewId);
    }

    @Test
    public void choosesTheR2ConnectsPairsItConnectsOnlyToItAndForgetsIt() {
        // Two devices with different addresses: only the first is on at the start, and the second
        // shows that pairing limits which device the app connects to.
        DiFluidR2 refractometer = new DiFluidR2("D2:00:00:00:00:18");
        DiFluidR2 other = new DiFluidR2("D2:00:00:00:00:19");
        refractometer.switchOn();
        MainActivity activity = mApp.start();
        PreferenceHelper preferences = new PreferenceHelper(activity);

        Fragment settings = SensorHost.openSettings(activity, SensorHost.REFRACTOMETER);
        // No model dialog was open before, so null is passed as the previous dialog; the returned
        // dialog is not needed here.
        SensorHost.chooseModel(settings, null, 2);
        assertEquals("DiFluid R2", text(settings, R.id.input_sensor_model));
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        AppClock.waitUntil("the refractometer is connected", () -> refractometer.isNotifying(DiFluidR2.DATA), 15000);
        // The app sets the refractometer up: readings sent by itself, in degrees Celsius
        List<byte[]> written = refractometer.getSettings();
        // Compared in the order the app wrote them, the first and second writes after connecting.
        assertArrayEquals(new byte[] {(byte) 0xdf, (byte) 0xdf, 0x01, 0x01, 0x01, 0x00, (byte) 0xc1}, written.get(0));
        assertArrayEquals(new byte[] {(byte) 0xdf, (byte) 0xdf, 0x01, 0x00, 0x01, 0x00, (byte) 0xc0}, written.get(1));
        assertEquals(R.drawable.ic_btle_connected_24dp, SensorHost.bluetoothIcon(settings));

        // The R2 reports no battery or firmware: the screen shows its hardware
        Fragment reopened = SensorHost.openSettings(activity, SensorHost.REFRACTOMETER);
        assertEquals("R2 (0)", text(reopened, R.id.input_sensor_hardware));
        // This view belongs to the reopened screen and is used for both pairing and forgetting for
        // the rest of the test.
        TextView pairing = reopened.getView().findViewById(R.id.sensor_connection_type);
        pairing.performClick();
        // Later waits pass this dialog as the previous one.
        AlertDialog dialog = BluetoothHost.awaitDialog(null);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Pair connected device?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // Four strings are stored: the model name, the address and N/A for the two values this
        // device does not report.
        assertArrayEquals(new String[] {"R2", "D2:00:00:00:00:18", "N/A", "N/A"},
                preferences.getStringArray("pref_paired_refractometer_data"));
        assertEquals("Forget", pairing.getText().toString());

        // Disconnected, the app connects again to the paired refractometer only
        BluetoothHost.clickToolbarIcon(reopened, R.id.action_bluetooth);
        AppClock.waitUntil("the refractometer is disconnected", () -> !Refractometer.getInstance().isConnected(), 10000);
        // The wait covers the screen too, not just the singleton, so the next toolbar click acts
        // on a screen that already shows the disconnected state.
        AppClock.waitUntil("the screen shows it", () -> text(reopened, R.id.input_sensor_hardware).equals("N/A"), 10000);
        refractometer.switchOff();
        other.switchOn();
        BluetoothHost.clickToolbarIcon(reopened, R.id.action_bluetooth);
        // Two seconds of app clock with only the unpaired device on: its connection is never
        // requested, and the app goes on scanning.
        AppClock.pass(2000);
        assertFalse(other.isConnectionRequested());
        assertTrue(Refractometer.getInstance().isScanning());
        refractometer.switchOn();
        // Switched back on, the paired device is picked up by the scan already running, with no
        // further click.
        AppClock.waitUntil("the paired refractometer is connected",
                () -> refractometer.isNotifying(DiFluidR2.DATA), 10000);

        pairing.performClick();
        dialog = BluetoothHost.awaitDialog(dialog);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Forget paired device?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // Once the device is forgotten, the stored array is gone entirely, so the getter returns
        // null rather than an empty array.
        assertNull(preferences.getStringArray("pref_paired_refractometer_data"));
        assertEquals("Pair", pairing.getText().toString());
    }
}
