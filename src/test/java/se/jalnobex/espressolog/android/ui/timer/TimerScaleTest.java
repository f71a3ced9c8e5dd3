/*
 * Drives the Timer tab against simulated Bluetooth scales and a pixel display, using
 * BluetoothHost, AppClock and the SensorHost.App rule. The tests choose a scale model through the
 * stored preference, connect from the toolbar popup or from the scale settings, and wait on
 * AppClock until the device is notifying. They then stream readings, one every 100 ms of simulated
 * time, and check what the bottom-left timer value shows, the commands the app writes back,
 * recorded logs and notifications, auto-tare timing and the display's pixels. The display device
 * stays paired across the test unless tearDown unpairs it.
 */
package se.jalnobex.espressolog.android.ui.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.AutoTareActivity;
import se.jalnobex.espressolog.android.BluetoothHost;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.SensorHost;
import se.jalnobex.espressolog.android.ScaleShotRecordingActivity;
import se.jalnobex.espressolog.android.devices.AcaiaScale;
import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.DecentScale;
import se.jalnobex.espressolog.android.devices.DiFluidScale;
import se.jalnobex.espressolog.android.devices.FelicitaArc;
import se.jalnobex.espressolog.android.devices.TimeboxEvo;
import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.ui.history.LogActivity;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * The timer screen with a scale: live weight and flow, tare, shots recorded from the scale's
 * weight, auto-tare, and each scale model's readings.
 */
@RunWith(NativeLibraryTestRunner.class)
public class TimerScaleTest {
    /**
     * The tag under which the scale settings fragment is found after opening drawer item 9.
     */
    private static final String SCALE_TAG = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_SCALE";
    /**
     * The tag of the number picker dialog fragment that pickNumber searches for.
     */
    private static final String NUMBER_PICKER_TAG = "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER";

    @Rule
    public final SensorHost.App mApp = new SensorHost.App();
    /**
     * Set only by the display test. tearDown unpairs it when set.
     */
    private TimeboxEvo mTimebox;

    @Before
    public void setUp() {
        BluetoothHost.bluetoothOn();
    }

    @After
    public void tearDown() {
        // Unpairing ends the bonded state that keeps the app's display service searching after the
        // test.
        if (mTimebox != null) {
            // The app's Timebox service looks for the display again after every disconnect that
            // the user did not ask for, closing the app's included, for as long as it is bonded
            mTimebox.unpair();
        }
    }

    private MainActivity startOnTheTimer() {
        MainActivity activity = mApp.start();
        AppHost.selectTab(activity, 1);
        return activity;
    }

    private static void chooseModel(int model) {
        // The model number is written directly to preferences before the app starts, so no
        // settings screen is needed.
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putInt("pref_scale_model", model);
    }

    private static void connectFromThePopup(MainActivity activity) {
        // Opens the Bluetooth popup from the toolbar, then taps the row button that connects the
        // scale.
        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        BluetoothHost.clickInPopup(R.id.row_button_2);
    }

    private static String reading(Activity activity) {
        // The bottom-left timer value shows either the flow or the weight, depending on the
        // readings the scale sends.
        return ((TextView) activity.findViewById(R.id.timer_seekbar_value_bottom_left)).getText().toString();
    }

    private static void streamGrams(FelicitaArc scale, float grams, long millis) {
        // Sends one reading per 100 ms of simulated time, so 500 ms gives five readings of the
        // same weight.
        for (long t = 0; t < millis; t += 100) {
            scale.sendGrams(grams);
            AppClock.pass(100);
        }
    }

    /** Picks a whole number in the app's number picker dialog and confirms it. */
    private static void pickNumber(AppCompatActivity activity, int value) {
        AppHost.idle(100);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NUMBER_PICKER_TAG);
        Dialog dialog = picker.getDialog();
        NumberPicker integers = dialog.findViewById(R.id.integer_picker);
        // Sets the integer column directly, then confirms with the dialog's positive button.
        integers.setValue(value);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    @Test
    public void showsTheScalesLiveWeightAndFlow() {
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        scale.switchOn();
        MainActivity activity = startOnTheTimer();
        connectFromThePopup(activity);
        // Waits up to 10 s of AppClock time until the app has turned on notifications for the data
        // characteristic.
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(DecentScale.DATA), 10000);

        float grams = 0;
        // 30 steps of 0.2 g each 100 ms give 6 g in 3 s, or 2 g/s, which is why the pattern allows
        // a flow of 1.x or 2.x mL/s.
        for (int i = 0; i < 30; i++) {
            grams += 0.2f;
            scale.sendWeight(grams, false);
            AppClock.pass(100);
        }
        String flow = reading(activity);
        assertTrue(flow, flow.matches("[12]\\.\\d mL/s"));
        for (int i = 0; i < 15; i++) {
            // The same 6 g sent fifteen more times with the flag true; after these readings the
            // value shows the weight instead of the flow.
            scale.sendWeight(grams, true);
            AppClock.pass(100);
        }
        assertEquals("6.0 g", reading(activity));
    }

    @Test
    public void theDecentScalesButtonStartsAndStopsTheTimer() {
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        scale.switchOn();
        MainActivity activity = mApp.start();

        // Drawer item 9 opens the scale settings. Their switch lets the scale's button control the
        // timer.
        AppHost.openDrawerItem(activity, 9);
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag(SCALE_TAG);
        ((SwitchCompat) settings.getView().findViewById(R.id.switch_scale_timer_control)).performClick();
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(DecentScale.DATA), 10000);
        BluetoothHost.closeSettings(settings);
        AppHost.selectTab(activity, 1);

        TextView seconds = activity.findViewById(R.id.timer_seekbar_value);
        assertEquals("--", seconds.getText().toString());
        // The first button event starts the timer. The pattern allows 1 or 2 because 2.5 s may
        // land on either side of a whole second.
        scale.sendButton(2, 1);
        AppClock.pass(2500);
        assertTrue(seconds.getText().toString(), seconds.getText().toString().matches("[12]"));

        // The second tap stops the timer and opens the new log
        scale.sendButton(2, 1);
        AppHost.idle(100);
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        assertTrue(log.getBooleanExtra("EXTRA_LOG_REQUEST_INSERT", false));
    }

    @Test
    public void taresTheFelicitaFromTheTimerAndReadsGramsAndOunces() {
        chooseModel(2);
        FelicitaArc scale = new FelicitaArc("C4:00:00:00:00:02", "00012345", "2.1.0", 80);
        scale.switchOn();
        MainActivity activity = startOnTheTimer();
        connectFromThePopup(activity);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(FelicitaArc.DATA), 10000);

        // Five readings of 250.5 g, shown as they are.
        streamGrams(scale, 250.5f, 500);
        assertEquals("250.5 g", reading(activity));

        activity.findViewById(R.id.timer_seekbar_value_bottom_left).performClick();
        AppHost.idle(100);
        // The tare popup names the connected scale model.
        assertTrue(BluetoothHost.popupTexts().contains("Felicita Arc"));
        BluetoothHost.clickInPopup(R.id.popup_window_button_1);
        // The tare button writes a single 'T' command to the scale.
        assertEquals(Collections.singletonList('T'), scale.getCommands());

        for (int i = 0; i < 5; i++) {
            // Ounces are converted to grams: 1.0 oz is 28.35 g, shown to one decimal as 28.3.
            scale.sendOunces(1.0f);
            AppClock.pass(100);
        }
        assertEquals("28.3 g", reading(activity));
        // A reading above 2000 g is not plausible and reads as 0
        streamGrams(scale, 2500.0f, 500);
        assertEquals("0.0 g", reading(activity));
    }

    /** Records a shot from the Felicita's weight, with automatic recording and shot notifications on. */
    private MainActivity recordAShot() {
        chooseModel(2);
        // Turning on shot notifications here lets the notification tests use the shot that this
        // helper records.
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putBoolean("pref_shot_notification", true);
        FelicitaArc scale = new FelicitaArc("C4:00:00:00:00:02", "00012345", "2.1.0", 80);
        scale.switchOn();
        MainActivity activity = mApp.start();

        // The shot recorder's thresholds, and automatic recording switched on
        AppHost.openDrawerItem(activity, 9);
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag(SCALE_TAG);
        // Opens the recorder's settings. The start timeout is set to 1 s and the stop timeout to 2
        // s before auto-recording is switched on.
        settings.getView().findViewById(R.id.text_shot_auto_recording).performClick();
        ScaleShotRecordingActivity recorder = AppHost.launchStarted(ScaleShotRecordingActivity.class).get();
        recorder.findViewById(R.id.title_timer_start_timeout).performClick();
        pickNumber(recorder, 1);
        recorder.findViewById(R.id.title_timer_stop_timeout).performClick();
        pickNumber(recorder, 2);
        assertEquals("1 s", ((TextView) recorder.findViewById(R.id.timer_start_timeout)).getText().toString());
        recorder.finish();
        ((SwitchCompat) settings.getView().findViewById(R.id.switch_shot_auto_recording)).performClick();
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(FelicitaArc.DATA), 10000);
        BluetoothHost.closeSettings(settings);
        AppHost.selectTab(activity, 1);

        // The cup on the scale, then the shot: 2 g/s for 14 s, then the weight stays
        LogsDatabase logs = new LogsDatabase(activity);
        // Counts the rows first, so the wait below can tell when the shot's log is added.
        int logsBefore = logs.numberOfRows("logs");
        streamGrams(scale, 0.0f, 1000);
        float grams = 0;
        // 140 steps of 0.2 g reach 28 g, the yield that the tests check afterwards.
        for (int i = 0; i < 140; i++) {
            grams += 0.2f;
            scale.sendGrams(grams);
            AppClock.pass(100);
        }
        // Keeps sending the final weight for up to 15 s of simulated time, until the stop timeout
        // has passed and a new row appears.
        for (int i = 0; i < 150 && logs.numberOfRows("logs") == logsBefore; i++) {
            scale.sendGrams(grams);
            AppClock.pass(100);
        }
        // Exactly one log was added for the shot.
        assertEquals(logsBefore + 1, logs.numberOfRows("logs"));
        return activity;
    }

    @Test
    public void recordsAShotFromTheScalesWeight() {
        MainActivity activity = recordAShot();
        LogsDatabase logs = new LogsDatabase(activity);
        // The newest log_id picks the row just recorded.
        Object[] log = logs.getLog(logs.lastInsertedValueFromColumnInTable("log_id", "logs"));
        assertEquals(28.0f, Float.parseFloat(log[6].toString()), 0.01f);
        String sensorData = log[32].toString();
        // The sensor field is split on '|'. Its first part holds the 28.0 g weight, and its second
        // part must not be the "-" placeholder.
        assertTrue(sensorData, sensorData.split("\\|")[0].contains(",28.0"));
        assertFalse(sensorData, sensorData.split("\\|")[1].equals("-"));

        // The shot's notification goes with its log
        long id = Long.parseLong(log[0].toString());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Deleting the log also takes away its notification.
        logs.deleteLog(id);
        AppHost.idle(100);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    @Config(instrumentedPackages = "se.jalnobex.espressolog.android.ui.timer")
    public void theShotNotificationsShowOpensTheShotAndTakesTheNotificationAway() throws Exception {
        // The timer reads Robolectric's clock here: a start time whose int id is negative
        SystemClock.setCurrentTimeMillis(1L << 31);
        MainActivity activity = recordAShot();
        long id = new LogsDatabase(activity).lastInsertedValueFromColumnInTable("log_id", "logs");
        assertTrue((int) id < 0);

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Sends the pending intent of the notification's first action, which opens the log for
        // that shot.
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        LogActivity log = AppHost.launchStarted(LogActivity.class).get();
        assertEquals(id, log.getIntent().getLongExtra("EXTRA_LOG_TIMESTAMP", 0));
        // The log screen shows the 28 g recorded yield, and the notification is gone once the log
        // has been opened.
        assertEquals("28 g", ((TextView) log.findViewById(R.id.input_log_brew_yield)).getText().toString());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void taresAutomaticallyAboveTheThresholdAfterTheDelay() {
        chooseModel(2);
        FelicitaArc scale = new FelicitaArc("C4:00:00:00:00:02", "00012345", "2.1.0", 80);
        scale.switchOn();
        MainActivity activity = mApp.start();

        AppHost.openDrawerItem(activity, 9);
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag(SCALE_TAG);
        settings.getView().findViewById(R.id.text_scale_auto_tare).performClick();
        AutoTareActivity autoTare = AppHost.launchStarted(AutoTareActivity.class).get();
        autoTare.findViewById(R.id.title_tare_delay).performClick();
        pickNumber(autoTare, 1);
        assertEquals("1 s", ((TextView) autoTare.findViewById(R.id.tare_delay)).getText().toString());
        assertEquals("150 g", ((TextView) autoTare.findViewById(R.id.tare_threshold)).getText().toString());
        autoTare.finish();
        ((SwitchCompat) settings.getView().findViewById(R.id.switch_scale_auto_tare)).performClick();
        BluetoothHost.clickToolbarIcon(settings, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(FelicitaArc.DATA), 10000);
        BluetoothHost.closeSettings(settings);
        AppHost.selectTab(activity, 1);

        // 120 g for 2 s stays under the 150 g threshold, so no command is sent.
        streamGrams(scale, 120.0f, 2000);
        assertTrue(scale.getCommands().isEmpty());
        // 210 g is over the threshold, but 600 ms is shorter than the 1 s delay picked above.
        streamGrams(scale, 210.0f, 600);
        assertTrue(scale.getCommands().isEmpty());
        // Another second of 210 g passes the delay, and the scale receives a 'T' tare command.
        streamGrams(scale, 210.0f, 1000);
        assertEquals('T', (char) scale.getCommands().get(0));
    }

    @Test
    public void theAutoTareThresholdPickedAfterTheScreenTurnsIsSaved() {
        MainActivity activity = mApp.start();
        AppHost.openDrawerItem(activity, 9);
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag(SCALE_TAG);
        settings.getView().findViewById(R.id.text_scale_auto_tare).performClick();
        ActivityController<AutoTareActivity> controller = AppHost.launchStarted(AutoTareActivity.class);
        controller.get().findViewById(R.id.title_tare_threshold).performClick();
        AppHost.idle(100);

        // As when the phone turns: the screen and its open picker are built anew.
        controller.recreate();
        AutoTareActivity autoTare = controller.get();
        // Index 4 of the string picker reads "200 g", and the value must reach the preference,
        // whose fallback here is 150.
        SensorHost.pick(autoTare, SensorHost.STRING_PICKER, 4, -1);
        assertEquals("200 g", ((TextView) autoTare.findViewById(R.id.tare_threshold)).getText().toString());
        assertEquals(200, new PreferenceHelper(autoTare).getInt("pref_scale_auto_tare_threshold", 150));
    }

    @Test
    public void readsTheDiFluidScaleAndTaresIt() {
        chooseModel(17);
        DiFluidScale scale = new DiFluidScale("DF:00:00:00:00:17", "Microbalance", "DF0012345");
        scale.switchOn();
        MainActivity activity = startOnTheTimer();
        connectFromThePopup(activity);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(DiFluidScale.DATA), 10000);
        // The app sets the scale up: readings sent by itself, in grams
        List<byte[]> commands = scale.getCommands();
        // The first two commands written after connecting, compared byte for byte.
        assertArrayEquals(new byte[] {(byte) 0xdf, (byte) 0xdf, 0x01, 0x00, 0x01, 0x01, (byte) 0xc1}, commands.get(0));
        assertArrayEquals(new byte[] {(byte) 0xdf, (byte) 0xdf, 0x01, 0x04, 0x01, 0x00, (byte) 0xc4}, commands.get(1));

        for (int i = 0; i < 5; i++) {
            scale.sendWeight(36.6f, 0.0f, 25);
            AppClock.pass(100);
        }
        assertEquals("36.6 g", reading(activity));
        // The Bluetooth popup lists the model with its connected state.
        assertTrue(BluetoothHost.popupTexts().contains("DiFluid\nConnected"));

        activity.findViewById(R.id.timer_seekbar_value_bottom_left).performClick();
        AppHost.idle(100);
        BluetoothHost.clickInPopup(R.id.popup_window_button_1);
        commands = scale.getCommands();
        // The tare is the last command written, checked in full.
        assertArrayEquals(new byte[] {(byte) 0xdf, (byte) 0xdf, 0x03, 0x02, 0x01, 0x01, (byte) 0xc5},
                commands.get(commands.size() - 1));
    }

    @Test
    public void readsAndTaresTheOldAcaiaScaleFoundByItsName() {
        chooseModel(5);
        AcaiaScale scale = new AcaiaScale("AC:00:00:00:00:05", "LUNAR-1234", false, "2.4", 70);
        scale.switchOn();
        MainActivity activity = startOnTheTimer();
        connectFromThePopup(activity);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(AcaiaScale.DATA), 10000);

        for (int i = 0; i < 5; i++) {
            scale.sendWeight(18.4f, 0, 12, 5);
            AppClock.pass(100);
        }
        assertEquals("18.4 g", reading(activity));
        // The last timer fields sent, 12 and 5, read back from the Scale singleton as 12500.
        assertEquals(12500, Scale.getInstance().getTimerValue());
        scale.sendWeight(-1.5f, 0, 13, 0);
        AppClock.pass(100);
        // A negative weight is shown with its sign.
        assertEquals("-1.5 g", reading(activity));

        activity.findViewById(R.id.timer_seekbar_value_bottom_left).performClick();
        AppHost.idle(100);
        BluetoothHost.clickInPopup(R.id.popup_window_button_1);
        AppClock.pass(100);
        List<byte[]> writes = scale.getWrites(AcaiaScale.DATA);
        byte[] tare = writes.get(writes.size() - 1);
        // Only the first three bytes of the last write on the data characteristic are compared.
        assertArrayEquals(new byte[] {(byte) 0xef, (byte) 0xdd, 0x04}, Arrays.copyOf(tare, 3));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTimeboxShowsItsImagesAndTheWeight() throws Exception {
        // No screen of the app switches the Timebox on: its setting is stored as the app reads it
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putBoolean("pref_timebox_support", true);
        mTimebox = new TimeboxEvo("71:B0:00:00:00:06");
        // Paired before the app starts; row button 1 in the popup connects it along with the
        // scale.
        mTimebox.pair();
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        scale.switchOn();
        MainActivity activity = startOnTheTimer();

        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        BluetoothHost.clickInPopup(R.id.row_button_1);
        // getPixel returns -1 until the display has received an image.
        AppClock.waitUntil("the Timebox shows an image", () -> mTimebox.getPixel(0, 0) != -1, 10000);
        Bitmap tools = bitmap(activity, R.drawable.timebox_pixelart_coffee_tools);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Masks off the alpha byte, so only the bitmap's RGB is compared with the
                // display's pixel.
                assertEquals(tools.getPixel(x, y) & 0xffffff, mTimebox.getPixel(x, y));
            }
        }

        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(DecentScale.DATA), 10000);
        for (int i = 0; i < 15; i++) {
            scale.sendWeight(18.5f, true);
            AppClock.pass(100);
        }
        // The weight 18.5 g is shown with three integer digits, and readDisplay gives "018.5".
        assertEquals("018.5", readDisplay(activity));

        // Stopping all devices leaves the Timebox showing the clock
        BluetoothHost.clickInPopup(R.id.row_button_1);
        AppClock.waitUntil("the scale is disconnected", () -> !scale.isConnected(), 10000);
        List<byte[]> frames = mTimebox.getFrames();
        byte[] last = frames.get(frames.size() - 1);
        // The last frame sent to the display, compared whole.
        assertArrayEquals(new byte[] {0x01, 0x0d, 0x00, 0x45, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x51, 0x03, 0x02}, last);
    }

    private static Bitmap bitmap(Activity activity, int drawable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Equal source and target densities keep the bitmap unscaled, so its pixel coordinates
        // match the display's 16x16 grid.
        options.inDensity = 1;
        options.inTargetDensity = 1;
        return BitmapFactory.decodeResource(activity.getResources(), drawable, options);
    }

    /**
     * Reads the number that the Timebox shows: three 3x5 glyphs of the app's digit strip in the
     * upper row (x 3, 7, 11) and two in the lower row (x 7, 11), lit white over the canvas.
     */
    private String readDisplay(Activity activity) {
        Bitmap digits = bitmap(activity, R.drawable.timebox_digits_3x5);
        // The x and y of the top-left corner of each glyph place, in reading order.
        int[][] places = {{3, 1}, {7, 1}, {11, 1}, {7, 7}, {11, 7}};
        StringBuilder text = new StringBuilder();
        for (int[] place : places) {
            // Glyphs 0 to 9 are the digits and glyph 10 is the point. Glyph k occupies columns k*3
            // to k*3+2 of the strip.
            for (int glyph = 0; glyph < 11; glyph++) {
                boolean same = true;
                for (int dy = 0; dy < 5 && same; dy++) {
                    for (int dx = 0; dx < 3 && same; dx++) {
                        // A display pixel counts as lit only if it is exactly white.
                        boolean lit = mTimebox.getPixel(place[0] + dx, place[1] + dy) == 0xffffff;
                        // A strip pixel counts as part of the glyph if its alpha is above zero.
                        same = lit == (Color.alpha(digits.getPixel(glyph * 3 + dx, dy)) > 0);
                    }
                }
                // The first glyph that matches all 15 pixels is appended. A place that matches no
                // glyph adds nothing to the text.
                if (same) {
                    text.append(glyph == 10 ? "." : Integer.toString(glyph));
                    break;
                }
            }
        }
        return text.toString();
    }
}
