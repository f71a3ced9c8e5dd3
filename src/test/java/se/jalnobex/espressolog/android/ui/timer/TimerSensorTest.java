/*
 * Tests that drive the timer screen with simulated Bluetooth sensors (a thermometer, a TE M5600
 * transducer and an Elitech gauge) and check what the app shows and records. Each test switches a
 * device on, starts MainActivity through the mApp rule, connects from the Bluetooth popup or from
 * settings, and waits on AppClock until the device notifies. It then feeds readings while the
 * clock advances and checks the top-left label or the logs database. Two tests write the
 * transducer preferences before mApp.start(), and the other two choose the model in settings after
 * start.
 */
package se.jalnobex.espressolog.android.ui.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.BluetoothHost;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.SensorHost;
import se.jalnobex.espressolog.android.TransducerShotRecordingActivity;
import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.ETempThermometer;
import se.jalnobex.espressolog.android.devices.ElitechPgw500;
import se.jalnobex.espressolog.android.devices.TeM5600;
import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * The timer screen with the thermometer and the transducers: live temperature, pressure and the
 * transducer's temperature in the top-left label, and shots recorded from the pressure.
 */
@RunWith(NativeLibraryTestRunner.class)
public class TimerSensorTest {

    /**
     * Supplies the app under test; each test gets its MainActivity from mApp.start().
     */
    @Rule
    public final SensorHost.App mApp = new SensorHost.App();

    @Before
    public void setUp() {
        // Every test connects a device over Bluetooth, so the adapter is switched on before each
        // one.
        BluetoothHost.bluetoothOn();
    }

    /**
     * Stores the model and turns transducer support on; the tests pass 12 with the TeM5600 and 11
     * with the Elitech gauge.
     */
    private static void chooseTransducerModel(int model) {
        PreferenceHelper preferences = new PreferenceHelper(RuntimeEnvironment.getApplication());
        preferences.putInt("pref_transducer_model", model);
        preferences.putBoolean("pref_transducer_support", true);
    }

    private static String topLeft(Activity activity) {
        // The label that the tests read the live value from, as its displayed text.
        return ((TextView) activity.findViewById(R.id.timer_seekbar_value_top_left)).getText().toString();
    }

    /**
     * Sends one reading, then advances the app clock 100 ms, until millis is reached. For example,
     * 300 sends three readings, 250 also three, and 0 none.
     */
    private static void stream(TeM5600 sensor, float bar, float celsius, long millis) {
        for (long t = 0; t < millis; t += 100) {
            sensor.sendReading(bar, celsius);
            AppClock.pass(100);
        }
    }

    @Test
    public void showsTheThermometersLiveTemperature() {
        ETempThermometer thermometer = new ETempThermometer("E7:00:00:00:00:01", "ET1234", "1.4.2", 2850);
        thermometer.switchOn();
        MainActivity activity = mApp.start();
        Fragment settings = SensorHost.openSettings(activity, SensorHost.THERMOMETER);
        SensorHost.chooseModel(settings, null, 1);
        BluetoothHost.closeSettings(settings);

        // The thermometer has no row of its own: the popup's first row scans for all sensors
        AppHost.selectTab(activity, 1);
        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        BluetoothHost.clickInPopup(R.id.row_button_1);
        // Gives the connection up to 15000 ms of app clock to turn on temperature notifications.
        AppClock.waitUntil("the thermometer is connected",
                () -> thermometer.isNotifying(ETempThermometer.TEMPERATURE), 15000);

        // 835.7 ohm is 93.0 degrees for the 10 kOhm thermistor, 1000 ohm 87.2 degrees
        thermometer.sendResistance(835.7);
        // Lets the reading reach the label before the text is compared.
        AppHost.idle(100);
        assertEquals("93.0 \u00B0C", topLeft(activity));
        thermometer.sendResistance(1000.0);
        AppHost.idle(100);
        assertEquals("87.2 \u00B0C", topLeft(activity));
    }

    @Test
    public void showsTheTransducersPressureOrTemperatureAsTapped() {
        chooseTransducerModel(12);
        TeM5600 sensor = new TeM5600("7E:00:00:00:00:12", "TE5600", "2.0.1", 76);
        sensor.switchOn();
        MainActivity activity = mApp.start();
        AppHost.selectTab(activity, 1);
        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        // The third popup row connects the transducer chosen in the preferences.
        BluetoothHost.clickInPopup(R.id.row_button_3);
        AppClock.waitUntil("the transducer is connected", () -> sensor.isNotifying(TeM5600.DATA), 15000);

        // With no tap yet, the label shows pressure.
        stream(sensor, 9.0f, 92.5f, 300);
        assertEquals("9.0 bar", topLeft(activity));
        // A tap switches the label to the transducer's temperature; the tap at 110 switches it
        // back and shows the latest 8.2 bar.
        activity.findViewById(R.id.timer_seekbar_value_top_left).performClick();
        AppHost.idle(100);
        assertEquals("92.5 \u00B0C", topLeft(activity));
        // Later readings keep to the value chosen
        stream(sensor, 8.2f, 92.1f, 300);
        assertEquals("92.1 \u00B0C", topLeft(activity));
        activity.findViewById(R.id.timer_seekbar_value_top_left).performClick();
        AppHost.idle(100);
        assertEquals("8.2 bar", topLeft(activity));
    }

    @Test
    public void showsTheElitechGaugesPressure() {
        chooseTransducerModel(11);
        ElitechPgw500 gauge = new ElitechPgw500("E1:00:00:00:00:11", "PG0001", "1.0", 64);
        gauge.switchOn();
        MainActivity activity = mApp.start();
        AppHost.selectTab(activity, 1);
        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        // Before the row is clicked, the popup lists the gauge as disconnected.
        assertTrue(BluetoothHost.popupTexts().contains("Elitech PGW-500\nDisconnected"));
        BluetoothHost.clickInPopup(R.id.row_button_3);
        AppClock.waitUntil("the gauge is connected", () -> gauge.isNotifying(ElitechPgw500.TX), 15000);

        gauge.sendPressure(8.5f);
        AppHost.idle(100);
        assertEquals("8.5 bar", topLeft(activity));
        // A pressure below zero is shown with its sign.
        gauge.sendPressure(-0.4f);
        AppHost.idle(100);
        assertEquals("-0.4 bar", topLeft(activity));
        // The popup's status is checked only after readings have arrived, waiting up to 10 s.
        AppClock.waitUntil("the popup shows it connected",
                () -> BluetoothHost.popupTexts().contains("Elitech PGW-500\nConnected"), 10000);
    }

    @Test
    public void recordsAShotFromTheTransducersPressure() {
        TeM5600 sensor = new TeM5600("7E:00:00:00:00:12", "TE5600", "2.0.1", 76);
        sensor.switchOn();
        MainActivity activity = mApp.start();

        // The TE M5600, automatic recording and its threshold, 1.5 bar
        Fragment settings = SensorHost.openSettings(activity, SensorHost.TRANSDUCER);
        SensorHost.chooseModel(settings, null, 2);
        settings.getView().findViewById(R.id.text_shot_auto_recording).performClick();
        TransducerShotRecordingActivity recorder = AppHost.launchStarted(TransducerShotRecordingActivity.class).get();
        // Before the picker is used, the threshold reads 0.1 bar.
        assertEquals("0.1 bar", ((TextView) recorder.findViewById(R.id.pressure_limit)).getText().toString());
        recorder.findViewById(R.id.title_pressure_limit).performClick();
        // Picks 1 and 5 in the number picker, which the next assertion shows as 1.5 bar.
        SensorHost.pick(recorder, SensorHost.NUMBER_PICKER, 1, 5);
        assertEquals("1.5 bar", ((TextView) recorder.findViewById(R.id.pressure_limit)).getText().toString());
        recorder.finish();
        ((SwitchCompat) settings.getView().findViewById(R.id.switch_shot_auto_recording)).performClick();
        // Connects from the settings toolbar, and the test waits for data notifications before
        // closing settings.
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        AppClock.waitUntil("the transducer is connected", () -> sensor.isNotifying(TeM5600.DATA), 15000);
        BluetoothHost.closeSettings(settings);
        AppHost.selectTab(activity, 1);

        // Below the threshold nothing starts; the shot: 1 s up to 9 bar, 12 s at 9 bar, then off
        LogsDatabase logs = new LogsDatabase(activity);
        // The count taken now lets the test require exactly one new row for the shot.
        int logsBefore = logs.numberOfRows("logs");
        stream(sensor, 1.2f, 90.0f, 2000);
        // Twenty readings at 1.2 bar stay below the 1.5 bar threshold, so sampling must not have
        // started.
        assertTrue(Scale.getInstance().getSamplingStart() <= 0);
        // The ramp sends 0.9, 1.8, up to 9.0 bar, one reading each over 1 s, and crosses 1.5 bar
        // at the second step.
        for (int i = 1; i <= 10; i++) {
            stream(sensor, 0.9f * i, 91.0f, 100);
        }
        // 120 readings at 9.0 bar over 12 s.
        stream(sensor, 9.0f, 92.0f, 12000);
        // Zero pressure ends the shot; it is sent 100 ms at a time, up to 50 times (5 s), and
        // stops as soon as a log row appears.
        for (int i = 0; i < 50 && logs.numberOfRows("logs") == logsBefore; i++) {
            stream(sensor, 0.0f, 92.0f, 100);
        }
        assertEquals(logsBefore + 1, logs.numberOfRows("logs"));

        Object[] log = logs.getLog(logs.lastInsertedValueFromColumnInTable("log_id", "logs"));
        // Column 32 of the log holds pipe-separated sensor fields. The first field must be "-",
        // field 3 must carry the 9.0 bar plateau and field 2 the 92.0 degrees, each checked as
        // ",value;".
        String[] sensorData = log[32].toString().split("\\|");
        assertEquals("-", sensorData[0]);
        assertTrue(sensorData[3], sensorData[3].contains(",9.0;"));
        assertTrue(sensorData[2], sensorData[2].contains(",92.0;"));
    }
}
