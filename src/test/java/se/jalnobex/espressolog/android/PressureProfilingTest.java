package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.FelicitaArc;
import se.jalnobex.espressolog.android.devices.TeM5600;
import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * The landscape pressure-profiling screen, which the timer screen opens when the phone turns:
 * live charts and values from the scale and the transducer, the chart types, the brew timer,
 * tare, the brew dose and the CSV exports, and its closing when the phone turns back.
 */
@RunWith(NativeLibraryTestRunner.class)
public class PressureProfilingTest {
    private static final String SETTINGS_TAG = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_MAIN";

    @Rule
    public final SensorHost.App mApp = new SensorHost.App();
    private ActivityController<PressureProfilingActivity> mProfiling;
    private FelicitaArc mScale;
    private TeM5600 mTransducer;

    @Before
    public void setUp() {
        BluetoothHost.bluetoothOn();
        PreferenceHelper preferences = new PreferenceHelper(RuntimeEnvironment.getApplication());
        preferences.putInt("pref_scale_model", 2);
        preferences.putInt("pref_transducer_model", 12);
        preferences.putBoolean("pref_transducer_support", true);
    }

    @After
    public void tearDown() {
        if (mProfiling != null) {
            // Closed as Android closes it, so that it lets go of the app's events
            mProfiling.pause().stop().destroy();
        }
    }

    /**
     * Starts the app with shop mode switched off in the settings, connects the scale and the
     * transducer from the Bluetooth popup and turns the timer screen to landscape.
     */
    private ActivityController<PressureProfilingActivity> startAndTurnToLandscape() {
        mScale = new FelicitaArc("C4:00:00:00:00:02", "00012345", "2.1.0", 80);
        mTransducer = new TeM5600("7E:00:00:00:00:12", "TE5600", "2.0.1", 76);
        mScale.switchOn();
        mTransducer.switchOn();
        MainActivity activity = mApp.start();

        AppHost.openDrawerItem(activity, 14);
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
        settings.getView().findViewById(R.id.switch_shop_mode).performClick();
        BluetoothHost.closeSettings(settings);

        AppHost.selectTab(activity, 1);
        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        BluetoothHost.clickInPopup(R.id.row_button_1);
        AppClock.waitUntil("the transducer is connected", () -> mTransducer.isNotifying(TeM5600.DATA), 15000);
        AppClock.waitUntil("the scale is connected", () -> mScale.isNotifying(FelicitaArc.DATA), 15000);
        stream(0.0f, 0.0f, 500);

        // The timer screen lets the phone turn
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        mApp.controller().configurationChange();
        mProfiling = AppHost.launchStarted(PressureProfilingActivity.class);
        return mProfiling;
    }

    /** Readings of both sensors every 100 ms. */
    private void stream(float grams, float bar, long millis) {
        for (long t = 0; t < millis; t += 100) {
            mScale.sendGrams(grams);
            mTransducer.sendReading(bar, 93.0f);
            AppClock.pass(100);
        }
    }

    private static String info(PressureProfilingActivity profiling, int viewId) {
        return ((TextView) profiling.findViewById(viewId)).getText().toString();
    }

    private static Entry lastEntry(PressureProfilingActivity profiling, int dataSet) {
        LineChart chart = profiling.findViewById(R.id.chart_0);
        ILineDataSet set = chart.getData().getDataSetByIndex(dataSet);
        return set.getEntryForIndex(set.getEntryCount() - 1);
    }

    @Test
    public void turningTheTimerToLandscapeShowsTheLiveProfile() {
        ActivityController<PressureProfilingActivity> controller = startAndTurnToLandscape();
        PressureProfilingActivity profiling = controller.get();

        stream(18.4f, 9.0f, 1500);
        assertEquals("18.4 g\nWEIGHT", info(profiling, R.id.info_text_1));
        assertEquals("9.0 bar\nPRESSURE", info(profiling, R.id.info_text_3));
        assertEquals("93.0 \u00B0C\nTEMPERATURE", info(profiling, R.id.info_text_4));
        // Weight and flow chart: the weight's average is drawn live
        assertEquals(18.4f, lastEntry(profiling, 0).getY(), 0.05f);

        // Flow and pressure chart: the pressure's average is drawn live
        profiling.findViewById(R.id.button_2).performClick();
        stream(18.4f, 8.5f, 1500);
        assertEquals(8.5f, lastEntry(profiling, 1).getY(), 0.05f);

        // Turned back, the screen closes
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue(profiling.isFinishing());
    }

    @Test
    public void timesTaresSetsTheDoseAndExportsTheProfile() throws Exception {
        PressureProfilingActivity profiling = startAndTurnToLandscape().get();
        Scale scale = Scale.getInstance();
        LogsDatabase logs = new LogsDatabase(profiling);
        int logsBefore = logs.numberOfRows("logs");

        // The volume-up key starts and stops the brew timer of the timer screen; a shot of less
        // than 10 s is not logged
        profiling.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppHost.idle(100);
        assertTrue(scale.getSamplingStart() > 0);
        stream(2.0f, 9.0f, 1500);
        profiling.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppHost.idle(100);
        assertEquals(-1, scale.getSamplingStart());
        assertEquals(logsBefore, logs.numberOfRows("logs"));

        profiling.findViewById(R.id.tare_widget).performClick();
        AppHost.idle(100);
        assertEquals(Arrays.asList('T'), mScale.getCommands());

        // The dose picker follows the scale's weight
        profiling.findViewById(R.id.dose_widget).performClick();
        stream(18.2f, 0.0f, 500);
        SensorHost.pick(profiling, SensorHost.NUMBER_PICKER, 18, 2);
        assertTrue(info(profiling, R.id.chart_legend), info(profiling, R.id.chart_legend).endsWith("18.2 g"));

        // All the sensor data, then the pressure alone, as CSV files
        stream(18.2f, 9.0f, 500);
        profiling.findViewById(R.id.sensor_widget).performClick();
        AppHost.idle(100);
        assertTrue(BluetoothHost.popupTexts().contains("Sensor data"));
        BluetoothHost.clickInPopup(R.id.popup_window_button_2);
        profiling.findViewById(R.id.info_text_3).performLongClick();
        AppHost.idle(100);
        assertTrue(BluetoothHost.popupTexts().contains("Export pressure data"));
        BluetoothHost.clickInPopup(R.id.popup_window_button_1);

        File[] exports = new File(profiling.getExternalFilesDir(null), "Exports").listFiles();
        Arrays.sort(exports);
        assertEquals(2, exports.length);
        assertTrue(exports[0].getName(), exports[0].getName().endsWith("_sensor_data.csv"));
        assertTrue(exports[1].getName(), exports[1].getName().endsWith("_pressure_data.csv"));
        List<String> all = Files.readAllLines(exports[0].toPath(), StandardCharsets.UTF_8);
        List<String> pressure = Files.readAllLines(exports[1].toPath(), StandardCharsets.UTF_8);
        String header = "\"Date\",\"Time\",\"Weight [g]\",\"Flow [mL/s]\",\"Temperature [degC]\",\"Pressure [bar]\"";
        assertEquals(header, all.get(0));
        assertTrue(all.toString(), all.stream().anyMatch(line -> line.matches(".*,18\\.200,[0-9.]+,93\\.000,9\\.000")));
        assertEquals(header, pressure.get(0));
        assertTrue(pressure.toString(), pressure.stream().anyMatch(line -> line.endsWith(",0.000,0.000,0.000,9.000")));
    }
}
