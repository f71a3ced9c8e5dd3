/*
 * Drives the scale settings screen, reached from drawer row 9, against simulated Felicita Arc and
 * Decent scales running on the app's virtual clock. The tests cover choosing the model from its
 * dialog and clearing it again, and connecting and disconnecting with the toolbar's Bluetooth
 * icon. They also check the address and battery fields, including an empty battery field on the
 * Decent scale. Pairing one Felicita Arc keeps a second one from ever being asked to connect. A
 * typed command is sent through the Decent scale's command popup. Each test switches Bluetooth on
 * first, and the SensorHost.App rule lets go of the sensors and closes the app afterwards.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.DecentScale;
import se.jalnobex.espressolog.android.devices.FelicitaArc;
import se.jalnobex.espressolog.android.scale.Scale;

/**
 * The scale's settings screen (drawer row 9): choosing the model, connecting from its toolbar
 * icon, the scale's address and battery, pairing and forgetting, and disconnecting.
 */
@RunWith(NativeLibraryTestRunner.class)
public class ScaleSettingsTest {
    /**
     * SensorHost.openSettings builds tags only for drawer rows 10 to 12, so the scale screen is
     * looked up by this tag instead.
     */
    private static final String SCALE_TAG = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_SCALE";

    @Rule
    public final SensorHost.App mApp = new SensorHost.App();

    @Before
    public void setUp() {
        BluetoothHost.bluetoothOn();
    }

    /**
     * Each call opens the drawer row again and returns whichever fragment then carries the tag, so
     * a lookup made after a state change reads the screen as it is at that point.
     */
    private Fragment openScaleSettings(MainActivity activity) {
        AppHost.openDrawerItem(activity, 9);
        return activity.getSupportFragmentManager().findFragmentByTag(SCALE_TAG);
    }

    private static String text(Fragment fragment, int viewId) {
        // A view id missing from the screen makes findViewById return null, and the call then
        // fails.
        return ((TextView) fragment.getView().findViewById(viewId)).getText().toString();
    }

    /**
     * One weight notification per 100 ms of app clock: t runs 0, 100, 200, 300, 400 for 500 ms,
     * giving five readings.
     */
    private static void streamGrams(FelicitaArc scale, float grams, long millis) {
        for (long t = 0; t < millis; t += 100) {
            scale.sendGrams(grams);
            AppClock.pass(100);
        }
    }

    @Test
    public void choosesTheModelConnectsShowsTheScaleAndDisconnects() {
        FelicitaArc scale = new FelicitaArc("C4:00:00:00:00:02", "00012345", "2.1.0", 80);
        scale.switchOn();
        MainActivity activity = mApp.start();

        Fragment fragment = openScaleSettings(activity);
        fragment.getView().findViewById(R.id.input_sensor_model).performClick();
        AlertDialog dialog = BluetoothHost.awaitDialog(null);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Scale model"));
        // Position 1 of the model dialog is the entry the field then shows as the Felicita Arc.
        shadowOf(dialog).clickOnItem(1);
        AppHost.idle(100);
        assertEquals("Felicita Arc [*]", text(fragment, R.id.input_sensor_model));

        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(FelicitaArc.DATA), 10000);
        // The identifier and battery are checked only once the battery field is non-empty, because
        // that field fills some time after the notifications start.
        AppClock.waitUntil("the battery shows", () -> text(fragment, R.id.input_sensor_battery).length() > 0, 10000);
        assertEquals("C4:00:00:00:00:02", text(fragment, R.id.input_sensor_identifier));
        assertEquals("80 %", text(fragment, R.id.input_sensor_battery));

        // The readings carry the battery too (raw level 152 of 129 to 158)
        streamGrams(scale, 0.0f, 500);
        // The screen is reopened after the streamed readings, so the battery field now shows 79 %
        // where it showed 80 % at connection.
        Fragment reopened = openScaleSettings(activity);
        assertEquals("79 %", text(reopened, R.id.input_sensor_battery));

        BluetoothHost.clickToolbarIcon(reopened, R.id.action_bluetooth);
        // The identifier field reads N/A once the screen shows the scale disconnected.
        AppClock.waitUntil("the screen shows the scale disconnected",
                () -> text(reopened, R.id.input_sensor_identifier).equals("N/A"), 10000);
        assertFalse(scale.isConnected());
        assertFalse(Scale.getInstance().isConnected());

        // With no model chosen, the scale's support is off and the icon no longer scans
        reopened.getView().findViewById(R.id.input_sensor_model).performClick();
        // Position 0 clears the model. The preference is read with a default of true, so the
        // assert passes only when false has been stored.
        shadowOf(BluetoothHost.awaitDialog(dialog)).clickOnItem(0);
        AppHost.idle(100);
        assertFalse(new PreferenceHelper(activity).getBoolean("pref_scale_support", true));
        BluetoothHost.clickToolbarIcon(reopened, R.id.action_bluetooth);
        // One second of app clock after the click: no scan starts, and the count still shows the
        // single connection made earlier.
        AppClock.pass(1000);
        assertFalse(Scale.getInstance().isScanning());
        assertEquals(1, scale.getConnectionCount());
    }

    @Test
    public void theDecentScaleReportsItsBatteryOrUsbPower() {
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        scale.switchOn();
        MainActivity activity = mApp.start();

        Fragment fragment = openScaleSettings(activity);
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(DecentScale.DATA), 10000);
        // A battery value of 60 shows as 60 %, and a value of 0 leaves the field empty rather than
        // showing 0 %.
        scale.sendLedState(0, 60);
        assertEquals("60 %", text(openScaleSettings(activity), R.id.input_sensor_battery));

        scale.sendLedState(0, 0);
        assertEquals("", text(openScaleSettings(activity), R.id.input_sensor_battery));
    }

    @Test
    public void pairsTheScaleConnectsOnlyToItAndForgetsIt() {
        // The model is stored before the app starts, so this test never needs the model dialog.
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putInt("pref_scale_model", 2);
        FelicitaArc scale = new FelicitaArc("C4:00:00:00:00:02", "00012345", "2.1.0", 80);
        // A second scale with its own address and serial, switched on later to show that pairing
        // limits connections.
        FelicitaArc other = new FelicitaArc("C4:00:00:00:00:03", "00054321", "2.1.0", 80);
        scale.switchOn();
        MainActivity activity = mApp.start();
        PreferenceHelper preferences = new PreferenceHelper(activity);

        Fragment fragment = openScaleSettings(activity);
        TextView pairing = fragment.getView().findViewById(R.id.sensor_connection_type);
        assertEquals("Pair", pairing.getText().toString());
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(FelicitaArc.DATA), 10000);
        AppClock.pass(1500);

        pairing.performClick();
        AlertDialog dialog = BluetoothHost.awaitDialog(null);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Pair connected device?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // The serial's formatting is blanked in the code, so it is kept empty
        assertArrayEquals(new String[] {"FELICITA", "C4:00:00:00:00:02", "", "2.1.0"},
                preferences.getStringArray("pref_paired_scale_data"));
        assertEquals("Forget", pairing.getText().toString());

        // Disconnected, the app connects again to the paired scale only
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is disconnected", () -> !Scale.getInstance().isConnected(), 10000);
        scale.switchOff();
        other.switchOn();
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.pass(2000);
        // With only the unpaired scale on, two seconds of scanning request no connection to it,
        // and the scan keeps going.
        assertFalse(other.isConnectionRequested());
        assertTrue(Scale.getInstance().isScanning());
        scale.switchOn();
        AppClock.waitUntil("the paired scale is connected", () -> scale.isNotifying(FelicitaArc.DATA), 10000);

        pairing.performClick();
        dialog = BluetoothHost.awaitDialog(dialog);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("Forget paired device?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // Forgetting removes the stored array entirely, so the getter returns null.
        assertNull(preferences.getStringArray("pref_paired_scale_data"));
        assertEquals("Pair", pairing.getText().toString());

        // Pairing needs a connected scale
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is disconnected", () -> !Scale.getInstance().isConnected(), 10000);
        // Tapping Pair while disconnected only shows a message dialog and stores nothing.
        pairing.performClick();
        dialog = BluetoothHost.awaitDialog(dialog);
        assertTrue(BluetoothHost.dialogTexts(dialog).contains("This action requires a connected device."));
        assertNull(preferences.getStringArray("pref_paired_scale_data"));
    }

    @Test
    public void sendsACustomCommandToTheDecentScale() {
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        scale.switchOn();
        MainActivity activity = mApp.start();

        Fragment fragment = openScaleSettings(activity);
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_bluetooth);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(DecentScale.DATA), 10000);
        BluetoothHost.clickToolbarIcon(fragment, R.id.action_commands);
        assertTrue(BluetoothHost.popupTexts().contains("Decent scale"));
        // Button 4 of the Decent scale's command popup opens the dialog for a typed command.
        BluetoothHost.clickInPopup(R.id.popup_window_button_4);

        // This dialog is the AppCompat AlertDialog, not the platform AlertDialog that awaitDialog
        // returns, so it is taken from ShadowDialog's latest dialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText command = findEditText(dialog.getWindow().getDecorView());
        command.setText("030a0101");
        // The field upper-cases what is typed, so "030a0101" reads back as "030A0101".
        assertEquals("030A0101", command.getText().toString());
        // The neutral button sends the command while the dialog stays open, and its text then
        // shows the bytes sent.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle(100);
        // The app completes the seven bytes and their XOR
        List<byte[]> commands = scale.getCommands();
        // The four typed bytes are padded with two zero bytes, and the last byte is 0x03 ^ 0x0a ^
        // 0x01 ^ 0x01 ^ 0x00 ^ 0x00 = 0x09.
        assertArrayEquals(new byte[] {0x03, 0x0a, 0x01, 0x01, 0x00, 0x00, 0x09}, commands.get(commands.size() - 1));
        assertTrue(BluetoothHost.dialogTexts(dialog).toString(),
                BluetoothHost.dialogTexts(dialog).contains("Command sent\n03 0a 01 01 00 00 09 "));
    }

    /**
     * Depth-first search of the view tree that returns the first EditText in child order, or null
     * when the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
