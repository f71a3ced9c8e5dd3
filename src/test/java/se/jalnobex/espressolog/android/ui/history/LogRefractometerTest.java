package se.jalnobex.espressolog.android.ui.history;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.BluetoothHost;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.SensorHost;
import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.DiFluidR2;

/**
 * A refractometer measurement taken while a log is open: the DiFluid R2's TDS shows in the log
 * and is saved with it; a measurement that fails writes nothing.
 */
@RunWith(NativeLibraryTestRunner.class)
public class LogRefractometerTest {

    @Rule
    public final SensorHost.App mApp = new SensorHost.App();
    private ActivityController<LogActivity> mLog;

    @Before
    public void setUp() {
        BluetoothHost.bluetoothOn();
    }

    @After
    public void tearDown() {
        if (mLog != null) {
            // Closed as Android closes it, so that it lets go of the app's events
            mLog.pause().stop().destroy();
        }
    }

    @Test
    public void writesTheR2sTdsIntoTheOpenLog() {
        DiFluidR2 refractometer = new DiFluidR2("D2:00:00:00:00:18");
        refractometer.switchOn();
        MainActivity activity = mApp.start();
        Fragment settings = SensorHost.openSettings(activity, SensorHost.REFRACTOMETER);
        SensorHost.chooseModel(settings, null, 2);
        BluetoothHost.closeSettings(settings);

        // The refractometer's row follows the scale's in the Bluetooth popup
        AppHost.selectTab(activity, 1);
        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        BluetoothHost.clickInPopup(R.id.row_button_3);
        AppClock.waitUntil("the refractometer is connected", () -> refractometer.isNotifying(DiFluidR2.DATA), 15000);
        AppClock.waitUntil("the popup shows it connected",
                () -> BluetoothHost.popupTexts().contains("DiFluid R2\nConnected"), 10000);

        // A shot timed by hand opens its new log
        activity.findViewById(R.id.timer_seekbar_value_bottom_right).performClick();
        AppClock.pass(1500);
        activity.findViewById(R.id.timer_seekbar_value_bottom_right).performClick();
        AppHost.idle(100);
        mLog = AppHost.launchStarted(LogActivity.class);
        LogActivity log = mLog.get();
        TextView strength = log.findViewById(R.id.log_brew_strength);
        assertEquals("Unknown", strength.getText().toString());

        // No liquid on the prism: an error, and nothing written
        refractometer.sendError(3);
        AppHost.idle(100);
        assertEquals("Unknown", strength.getText().toString());

        refractometer.measure(9.46f, 1.34712f, 27.3f, 26.8f);
        AppHost.idle(100);
        assertEquals("9.5 % (3.4 g) TDS", strength.getText().toString());

        AppHost.clickMenuItem(log, R.id.action_save);
        LogsDatabase logs = new LogsDatabase(log);
        Object[] saved = logs.getLog(logs.lastInsertedValueFromColumnInTable("log_id", "logs"));
        assertEquals(9.5f, BaristaHelper.getAnalysisItem(saved[31].toString(), 7), 0.001f);
        assertEquals(27.3f, BaristaHelper.getAnalysisItem(saved[31].toString(), 8), 0.001f);
    }
}
