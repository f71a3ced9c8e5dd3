/*
 * Runs the transducer settings screen against a simulated TE M5600 that the test feeds readings
 * with stream and inspects through its recorded data rates and connection flags. Tests connect
 * either from the settings toolbar icon or from the Bluetooth popup on tab 1, and
 * connectTheTeFromItsSettings covers the common start of the last two tests: model preferences,
 * sensor on, app start, connect. Time advances only through AppClock, so a reading gap, a
 * data-rate change or a reconnect happens only when the test passes time. The checks cover the
 * data rates sent while connecting and before a disconnect, paired-only reconnection, the drop
 * after silence, and readings carrying invalid values.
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

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.TeM5600;
import se.jalnobex.espressolog.android.senstat.Senstat;

/**
 * The transducer's settings screen (drawer row 10) with the TE M5600: choosing the model,
 * connecting from the Bluetooth popup, its address and battery, the data rate, pairing and
 * forgetting, disconnecting, and a transducer that sends nothing after it connects.
 */
@RunWith(NativeLibraryTestRunner.class)
public class TransducerSettingsTest {

    @Rule
    public final SensorHost.App mApp = new SensorHost.App();

    @Before
    public void setUp() {
        // Bluetooth is turned on before each test so the app can scan once started.
        BluetoothHost.bluetoothOn();
    }

    private static String text(Fragment fragment, int viewId) {
        return SensorHost.text(fragment, viewId);
    }

    /**
     * Stores 12 directly as the model value, a different number from the picker position 2 used in
     * the first test, so the two cannot be swapped.
     */
    private static void chooseTheTeBeforeTheStart() {
        PreferenceHelper preferences = new PreferenceHelper(RuntimeEnvironment.getApplication());
        preferences.putInt("pref_transducer_model", 12);
        preferences.putBoolean("pref_transducer_support", true);
    }

    /** Readings every 100 ms: the transducer must send within 5 s of connecting. */
    private static void stream(TeM5600 sensor, float bar, long millis) {
        // Sends millis/100 readings of the given pressure at 21.5 degrees, each followed by 100 ms
        // of app time; for example 1000 gives 10 readings over one second.
        for (long t = 0; t < millis; t += 100) {
            sensor.sendReading(bar, 21.5f);
            AppClock.pass(100);
        }
    }

    /**
     * Returns once DATA notifications are on; the tests that use it start with no readings sent
     * yet.
     */
    private TeM5600 connectTheTeFromItsSettings() {
        chooseTheTeBeforeTheStart();
        TeM5600 sensor = new TeM5600("7E:00:00:00:00:12", "TE5600", "2.0.1", 76);
        sensor.switchOn();
        MainActivity activity = mApp.start();

        Fragment settings = SensorHost.openSettings(activity, SensorHost.TRANSDUCER);
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        AppClock.waitUntil("the transducer is connected", () -> sensor.isNotifying(TeM5600.DATA), 15000);
        return sensor;
    }

    /**
     * Expects at least one rate to have been written; an empty list makes get(-1) throw.
     */
    private static int lastDataRate(TeM5600 sensor) {
        List<Integer> rates = sensor.getDataRates();
        return rates.get(rates.size() - 1);
    }

    @Test
    public void choosesTheTeConnectsFromThePopupSetsItsDataRateAndDisconnects() {
        TeM5600 sensor = new TeM5600("7E:00:00:00:00:12", "TE5600", "2.0.1", 76);
        sensor.switchOn();
        MainActivity activity = mApp.start();

        Fragment settings = SensorHost.openSettings(activity, SensorHost.TRANSDUCER);
        // Position 2 in the model picker is the TE M5600.
        SensorHost.chooseModel(settings, null, 2);
        assertEquals("TE M5600", text(settings, R.id.input_sensor_model));
        // Settings are closed so that the popup on tab 1 does the connecting.
        BluetoothHost.closeSettings(settings);

        AppHost.selectTab(activity, 1);
        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        assertTrue(BluetoothHost.popupTexts().contains("TE M5600\nDisconnected"));
        // The third row button connects the transducer listed in the popup.
        BluetoothHost.clickInPopup(R.id.row_button_3);
        AppClock.waitUntil("the transducer is connected", () -> sensor.isNotifying(TeM5600.DATA), 15000);
        // The popup only shows Connected once readings arrive, so a second of readings is sent
        // first.
        stream(sensor, 0.0f, 1000);
        AppClock.waitUntil("the popup shows it connected",
                () -> BluetoothHost.popupTexts().contains("TE M5600\nConnected"), 10000);
        // The app sets the data rate it keeps (100 ms by default)
        assertEquals(Arrays.asList(100), sensor.getDataRates());

        Fragment reopened = SensorHost.openSettings(activity, SensorHost.TRANSDUCER);
        // The battery value of 76 given at construction shows as 76 %.
        AppClock.waitUntil("the battery shows", () -> text(reopened, R.id.input_sensor_battery).equals("76 %"), 10000);
        assertEquals("7E:00:00:00:00:12", text(reopened, R.id.input_sensor_identifier));
        assertEquals(R.drawable.ic_btle_connected_24dp, SensorHost.bluetoothIcon(reopened));

        // A new data rate goes to the connected transducer
        reopened.getView().findViewById(R.id.title_transducer_data_rate).performClick();
        // Item 5 of the string picker is 500 ms, and the value is written to the connected sensor
        // straight away.
        SensorHost.pick(activity, SensorHost.STRING_PICKER, 5, -1);
        assertEquals("500 ms", text(reopened, R.id.transducer_data_rate));
        assertEquals(500, lastDataRate(sensor));

        // Before it lets go, the app sets the transducer to its slow rate
        BluetoothHost.clickToolbarIcon(reopened, R.id.action_bluetooth);
        AppClock.waitUntil("the transducer is disconnected", () -> !sensor.isConnected(), 10000);
        // 4000 is the last rate sent before the connection closes.
        assertEquals(4000, lastDataRate(sensor));
        AppClock.waitUntil("the screen shows it", () -> text(reopened, R.id.input_sensor_identifier).equals("N/A"), 10000);
        assertEquals("N/A", text(reopened, R.id.input_sensor_battery));
        assertFalse(Senstat.getInstance().isConnected());
    }

    @Test
    public void pairsTheTransducerConnectsOnlyToItAndForgetsIt() {
        chooseTheTeBeforeTheStart();
        TeM5600 sensor = new TeM5600("7E:00:00:00:00:12", "TE5600", "2.0.1", 76);
        // A second transducer with another address, which the paired filter has to ignore.
        TeM5600 other = new TeM5600("7E:00:00:00:00:13", "TE5601", "2.0.1", 90);
        sensor.switchOn();
        MainActivity activity = mApp.start();
        PreferenceHelper preferences = new PreferenceHelper(activity);

        Fragment settings = SensorHost.openSettings(activity, SensorHost.TRANSDUCER);
        TextView pairing = settings.getView().findViewById(R.id.sensor_connection_type);
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        AppClock.waitUntil("the transducer is connected", () -> sensor.isNotifying(TeM5600.DATA), 15000);
        // Readings are sent first, as the pairing tap comes after the connection has been fed
        // data.
        stream(sensor, 0.0f, 1500);

        pairing.performClick();
        AlertDialog dialog = BluetoothHost.awaitDialog(null);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Pair connected device?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // The stored model name is M5600, not the TE M5600 shown on screen.
        assertArrayEquals(new String[] {"M5600", "7E:00:00:00:00:12", "544535363030", "2.0.1"},
                preferences.getStringArray("pref_paired_transducer_data"));
        assertEquals("Forget", pairing.getText().toString());

        // Disconnected, the app connects again to the paired transducer only
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        AppClock.waitUntil("the transducer is disconnected", () -> !Senstat.getInstance().isConnected(), 10000);
        sensor.switchOff();
        other.switchOn();
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        // After 2 s the unpaired sensor has not been asked to connect and the app is still
        // scanning, so the scan only accepts the paired address.
        AppClock.pass(2000);
        assertFalse(other.isConnectionRequested());
        assertTrue(Senstat.getInstance().isScanning());
        sensor.switchOn();
        // The paired sensor is found during the same scan once it is switched on.
        AppClock.waitUntil("the paired transducer is connected", () -> sensor.isNotifying(TeM5600.DATA), 10000);
        stream(sensor, 0.0f, 500);

        pairing.performClick();
        dialog = BluetoothHost.awaitDialog(dialog);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Forget paired device?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertNull(preferences.getStringArray("pref_paired_transducer_data"));
        assertEquals("Pair", pairing.getText().toString());
    }

    @Test
    public void aTransducerThatSendsNothingIsDroppedAfterFiveSecondsAndFoundAgain() {
        TeM5600 sensor = connectTheTeFromItsSettings();
        // 3.5 s without readings is still within the 5 s allowed after connecting.
        AppClock.pass(3500);
        assertTrue(sensor.isConnected());

        // A connection count of 2 shows that the app dropped the silent sensor and then connected
        // to it again.
        AppClock.waitUntil("the app connects again", () -> sensor.getConnectionCount() == 2
                && sensor.isNotifying(TeM5600.DATA), 20000);
        // It let go of the first connection as of any other: slow rate first
        assertEquals(Arrays.asList(100, 4000, 100), sensor.getDataRates());
        // Feeds the second connection so that it is not dropped for silence as well.
        stream(sensor, 0.0f, 500);
    }

    @Test
    public void readingsThatCarryTheSensorsInvalidValuesAreNotTaken() {
        TeM5600 sensor = connectTheTeFromItsSettings();
        // Sets known current values first: 9 bar and 21.5 degrees.
        stream(sensor, 9.0f, 500);

        // 0x7FFF hundredths of a degree is the sensor's "no temperature"
        sensor.sendReading(9.0f, 327.67f);
        // The invalid temperature is ignored and 21.5 stays.
        assertEquals(21.5f, Senstat.getInstance().getTemperature(), 0.001f);
        // 0x7FFFFFFF tenths of a pascal is its "no pressure": the whole reading is dropped
        sensor.sendReading(3000f, 21.5f);
        // The pressure stays at 9 bar from the last valid reading.
        assertEquals(9.0f, Senstat.getInstance().getPressure(), 0.001f);
    }
}
