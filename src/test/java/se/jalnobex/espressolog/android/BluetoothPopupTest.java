/*
 * Tests the timer screen's Bluetooth popup against simulated scales. A test switches Bluetooth on
 * or leaves it off, switches on a DecentScale or FelicitaArc, opens the popup on tab 1 and taps
 * buttons of the scale's row. Progress is read from the popup's texts, such as "Decent
 * Scale\nConnected", and from what the simulated scale recorded: its notifications, commands and
 * connection count. The waits pass a limit of 10000 to AppClock.waitUntil.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.DecentScale;
import se.jalnobex.espressolog.android.devices.FelicitaArc;

/**
 * The Bluetooth popup of the timer screen (toolbar action_bluetooth) with a scale: scanning,
 * connecting and disconnecting from the scale's row, and what the app does when no scale answers,
 * when a scale sends too slowly and when the phone's Bluetooth is off.
 */
@RunWith(NativeLibraryTestRunner.class)
public class BluetoothPopupTest {

    /**
     * The rule from SensorHost supplies start(), which every test here uses to launch the app.
     */
    @Rule
    public final SensorHost.App mApp = new SensorHost.App();

    /**
     * Starts the app, selects tab index 1 and taps the toolbar's Bluetooth action, leaving the
     * popup open for the caller.
     */
    private MainActivity startAndShowThePopup() {
        MainActivity activity = mApp.start();
        AppHost.selectTab(activity, 1);
        AppHost.clickMenuItem(activity, R.id.action_bluetooth);
        return activity;
    }

    /**
     * Polls the popup's texts until one of them equals the whole row text, which is the device
     * name and its state joined by a newline.
     */
    private static void waitForRow(String text) {
        AppClock.waitUntil("the popup shows " + text, () -> BluetoothHost.popupTexts().contains(text), 10000);
    }

    @Test
    public void scansConnectsAndDisconnectsTheScaleFromItsRow() {
        BluetoothHost.bluetoothOn();
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        scale.switchOn();
        startAndShowThePopup();
        List<String> texts = BluetoothHost.popupTexts();
        assertTrue(texts.toString(), texts.contains("Bluetooth devices") && texts.contains("0 connected")
                && texts.contains("Decent Scale\nDisconnected"));

        // Row button 2 toggles the connection: this tap connects, and the second tap below
        // disconnects.
        BluetoothHost.clickInPopup(R.id.row_button_2);
        waitForRow("Decent Scale\nConnected");
        assertTrue(BluetoothHost.popupTexts().contains("1 connected"));
        // The setup commands are checked only once the data notifications are on. The first two
        // recorded commands are then compared byte for byte.
        AppClock.waitUntil("the scale's notifications are on", () -> scale.isNotifying(DecentScale.DATA), 10000);
        // The app sets the scale up: tare counter, then LEDs off
        assertArrayEquals(new byte[] {0x03, 0x0f, 0x00, 0x00, 0x00, 0x00, 0x0c}, scale.getCommands().get(0));
        assertArrayEquals(new byte[] {0x03, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x09}, scale.getCommands().get(1));

        BluetoothHost.clickInPopup(R.id.row_button_2);
        waitForRow("Decent Scale\nDisconnected");
        assertFalse(scale.isConnected());
        // Before it lets go, the app turns the LEDs on again
        List<byte[]> commands = scale.getCommands();
        // Only the last recorded command is compared, so the LEDs-on command must be the final one
        // the scale received.
        assertArrayEquals(new byte[] {0x03, 0x0a, 0x01, 0x01, 0x00, 0x00, 0x09}, commands.get(commands.size() - 1));
    }

    @Test
    public void aScanThatFindsNoScaleStopsAfterThirtySeconds() {
        BluetoothHost.bluetoothOn();
        startAndShowThePopup();
        BluetoothHost.clickInPopup(R.id.row_button_2);
        waitForRow("Decent Scale\nScanning");

        // Idling 29000 and passing 200 more must still leave the row at Scanning. One further idle
        // of 1000 goes past the thirty seconds named by the test, and the row must fall back to
        // Disconnected with 0 connected.
        AppHost.idle(29000);
        AppClock.pass(200);
        assertTrue(BluetoothHost.popupTexts().contains("Decent Scale\nScanning"));
        AppHost.idle(1000);
        waitForRow("Decent Scale\nDisconnected");
        assertTrue(BluetoothHost.popupTexts().contains("0 connected"));
    }

    @Test
    public void aScaleThatNeverAnswersTheConnectionStaysConnecting() {
        BluetoothHost.bluetoothOn();
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        // With setAnswering(false) the scale never completes a connection. Even after idling 60000
        // the row must stay at Connecting, with a connection requested and none made.
        scale.setAnswering(false);
        scale.switchOn();
        startAndShowThePopup();
        BluetoothHost.clickInPopup(R.id.row_button_2);
        waitForRow("Decent Scale\nConnecting");

        AppHost.idle(60000);
        AppClock.pass(500);
        assertTrue(BluetoothHost.popupTexts().contains("Decent Scale\nConnecting"));
        assertTrue(scale.isConnectionRequested());
        assertFalse(scale.isConnected());
    }

    @Test
    public void theWatchdogDropsAScaleThatSendsTooSlowlyAndConnectsAgain() {
        BluetoothHost.bluetoothOn();
        new PreferenceHelper(RuntimeEnvironment.getApplication()).putInt("pref_scale_model", 2);
        FelicitaArc scale = new FelicitaArc("C4:00:00:00:00:02", "00012345", "2.1.0", 80);
        scale.switchOn();
        startAndShowThePopup();
        BluetoothHost.clickInPopup(R.id.row_button_2);
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(FelicitaArc.DATA), 10000);

        // Sends 10 g and passes 1500 per round, for at most four rounds. The loop stops early once
        // the connection count leaves 1. The wait below then needs a second connection with data
        // notifications on again.
        for (int i = 0; i < 4 && scale.getConnectionCount() == 1; i++) {
            scale.sendGrams(10.0f);
            AppClock.pass(1500);
        }
        AppClock.waitUntil("the scale is connected again", () -> scale.getConnectionCount() == 2
                && scale.isNotifying(FelicitaArc.DATA), 10000);
        waitForRow("Felicita Arc\nConnected");
    }

    @Test
    public void withBluetoothOffTheAppAsksToTurnItOnAndThenScans() {
        // Only the permissions are granted and the adapter is not switched on here. Tapping row
        // button 1 must start an ACTION_REQUEST_ENABLE request with code 187, and a second later
        // the scale must have no connection request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                BluetoothHelper.BLUETOOTH_PERMISSIONS);
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        scale.switchOn();
        MainActivity activity = startAndShowThePopup();
        BluetoothHost.clickInPopup(R.id.row_button_1);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(187, request.requestCode);
        AppClock.pass(1000);
        assertFalse(scale.isConnectionRequested());

        // The user lets the app turn Bluetooth on
        BluetoothHost.bluetoothOn();
        // Once Bluetooth is on, RESULT_OK for that enable request is delivered to the activity,
        // which must then reach the scale and turn its data notifications on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(DecentScale.DATA), 10000);
    }
}
