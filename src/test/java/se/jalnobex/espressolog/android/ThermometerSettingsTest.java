/*
 * Runs the thermometer settings screen against a simulated eTemp that is controlled through
 * ETempThermometer and waited on with AppClock.waitUntil. Each test starts the app through the
 * SensorHost.App rule after Bluetooth is turned on, and either chooses the model on screen or
 * writes the model preferences beforehand. The toolbar Bluetooth icon starts a scan, stops it,
 * connects or disconnects depending on the state, and the tests assert the icon drawable, the
 * battery and firmware texts, the writes the device receives and the paired-device preference. The
 * last test checks Thermometer's one-decimal rounding under a locale that uses a decimal comma.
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

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.ETempThermometer;
import se.jalnobex.espressolog.android.thermometer.Thermometer;

/**
 * The thermometer's settings screen (drawer row 12): choosing the eTemp, which copies the
 * thermistor files, connecting from the toolbar icon, its firmware and battery, pairing and
 * forgetting, disconnecting, and a thermometer that never answers the connection.
 */
@RunWith(NativeLibraryTestRunner.class)
public class ThermometerSettingsTest {

    /**
     * Starts the app for each test through start() and ties it to the test's lifetime.
     */
    @Rule
    public final SensorHost.App mApp = new SensorHost.App();

    @Before
    public void setUp() {
        // Bluetooth must be on before any test starts the app or taps the Bluetooth icon.
        BluetoothHost.bluetoothOn();
    }

    private static String text(Fragment fragment, int viewId) {
        return SensorHost.text(fragment, viewId);
    }

    /**
     * Written before mApp.start so the app starts with the eTemp already chosen and support on,
     * skipping the model picker.
     */
    private static void chooseTheETempBeforeTheStart() {
        PreferenceHelper preferences = new PreferenceHelper(RuntimeEnvironment.getApplication());
        preferences.putInt("pref_thermometer_model", 1);
        preferences.putBoolean("pref_thermometer_support", true);
    }

    @Test
    public void choosesTheETempConnectsShowsItsFirmwareAndBatteryAndDisconnects() {
        // From the waits below, the 2850 given at construction shows as 85 %, and the firmware
        // string comes back as the firmware text.
        ETempThermometer thermometer = new ETempThermometer("E7:00:00:00:00:01", "ET1234", "1.4.2", 2850);
        MainActivity activity = mApp.start();

        Fragment fragment = SensorHost.openSettings(activity, SensorHost.THERMOMETER);
        assertEquals("None", text(fragment, R.id.input_sensor_model));
        SensorHost.chooseModel(fragment, null, 1);
        assertEquals("eTemp", text(fragment, R.id.input_sensor_model));
        // Choosing the eTemp copies its thermistor file under Hardware in the app's external files
        // directory.
        assertTrue(new File(activity.getExternalFilesDir(null),
                "Hardware/thermistorProperties_USP11491.txt").exists());

        // With no thermometer about, a tap scans and the next one stops the scan
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        // Each wait fails with its message if the condition is not met within the timeout in
        // milliseconds.
        AppClock.waitUntil("the app scans", () -> Thermometer.getInstance().isScanning(), 10000);
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the scan stops", () -> !Thermometer.getInstance().isScanning(), 10000);

        // Switched on only after the scan stopped, so the next tap has a device to connect to.
        thermometer.switchOn();
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        // Notifications on the temperature characteristic are the sign of a connection that has
        // been fully set up.
        AppClock.waitUntil("the thermometer is connected",
                () -> thermometer.isNotifying(ETempThermometer.TEMPERATURE), 15000);
        AppClock.waitUntil("the battery shows", () -> text(fragment, R.id.input_sensor_battery).equals("85 %"), 10000);
        AppClock.waitUntil("the firmware shows", () -> text(fragment, R.id.input_sensor_firmware).equals("1.4.2"), 10000);
        assertEquals(R.drawable.ic_btle_connected_24dp, SensorHost.bluetoothIcon(fragment));
        // The app sets the thermometer up with its five settings
        List<byte[]> settings = thermometer.getSettings();
        // Only the count and the first and last of the five writes are checked.
        assertEquals(5, settings.size());
        assertArrayEquals(new byte[] {0x00, 0x01}, settings.get(0));
        assertArrayEquals(new byte[] {(byte) 0x80, 0x0c}, settings.get(4));

        // The battery is read again every 3 s
        thermometer.setBatteryMillivolts(2500);
        // The battery text follows the new value without reconnecting.
        AppClock.waitUntil("the battery shows 50 %", () -> text(fragment, R.id.input_sensor_battery).equals("50 %"), 10000);

        // A third tap while connected disconnects, which turns the battery back to N/A and
        // restores the plain icon.
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the thermometer is disconnected", () -> !thermometer.isConnected(), 10000);
        AppClock.waitUntil("the screen shows it", () -> text(fragment, R.id.input_sensor_battery).equals("N/A"), 10000);
        assertEquals(R.drawable.ic_btle_24dp, SensorHost.bluetoothIcon(fragment));
        assertFalse(Thermometer.getInstance().isConnected());
    }

    @Test
    public void pairsTheConnectedThermometerAndForgetsIt() {
        chooseTheETempBeforeTheStart();
        ETempThermometer thermometer = new ETempThermometer("E7:00:00:00:00:01", "ET1234", "1.4.2", 2850);
        thermometer.switchOn();
        MainActivity activity = mApp.start();
        PreferenceHelper preferences = new PreferenceHelper(activity);

        Fragment fragment = SensorHost.openSettings(activity, SensorHost.THERMOMETER);
        TextView pairing = fragment.getView().findViewById(R.id.sensor_connection_type);
        assertEquals("Pair", pairing.getText().toString());
        // Pairing needs a connected thermometer
        pairing.performClick();
        AlertDialog dialog = BluetoothHost.awaitDialog(null);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("This action requires a connected device."));

        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the thermometer is connected",
                () -> thermometer.isNotifying(ETempThermometer.TEMPERATURE), 15000);
        // Waits for the firmware as well, since the paired data stores it as the last element.
        AppClock.waitUntil("its firmware is read", () -> text(fragment, R.id.input_sensor_firmware).equals("1.4.2"), 10000);

        pairing.performClick();
        dialog = BluetoothHost.awaitDialog(dialog);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Pair connected device?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // The serial number reads as the hex of its bytes
        assertArrayEquals(new String[] {"eTemp", "E7:00:00:00:00:01", "455431323334", "1.4.2"},
                preferences.getStringArray("pref_paired_thermometer_data"));
        assertEquals("Forget", pairing.getText().toString());

        pairing.performClick();
        dialog = BluetoothHost.awaitDialog(dialog);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Forget paired device?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // Forgetting removes the preference entirely, and the label returns to Pair.
        assertNull(preferences.getStringArray("pref_paired_thermometer_data"));
        assertEquals("Pair", pairing.getText().toString());
    }

    @Test
    public void aThermometerThatNeverAnswersIsLeftConnecting() {
        chooseTheETempBeforeTheStart();
        ETempThermometer thermometer = new ETempThermometer("E7:00:00:00:00:01", "ET1234", "1.4.2", 2850);
        // The device can still be found and asked to connect, but it never completes the
        // connection.
        thermometer.setAnswering(false);
        thermometer.switchOn();
        MainActivity activity = mApp.start();

        Fragment fragment = SensorHost.openSettings(activity, SensorHost.THERMOMETER);
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the app asks for the connection", thermometer::isConnectionRequested, 10000);

        // The service has no connection timeout: a minute later it is still connecting
        AppHost.idle(60000);
        AppClock.pass(500);
        assertFalse(thermometer.isConnected());
        // The state stays at 2, together with the scanning icon.
        assertEquals(2, Thermometer.getInstance().getConnectionState());
        assertEquals(R.drawable.ic_btle_scanning_24dp, SensorHost.bluetoothIcon(fragment));
    }

    @Test
    public void theTemperatureRoundsUnderALocaleWithADecimalComma() {
        mApp.start();
        Locale locale = Locale.getDefault();
        // The original locale is restored in finally so later tests in the same JVM are not
        // affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            Thermometer.getInstance().setTemperature(93.46f);
            // 93.46 rounded to one decimal gives 93.5, compared exactly with a delta of 0.
            assertEquals(93.5f, Thermometer.getInstance().getTemperature(1), 0f);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
