/*
 * Drives the quick settings tile service, built by Robolectric, against the app started through
 * SensorHost.App, with Bluetooth switched on before each test. One test walks the tile through
 * scanning with no scale about, stopping that scan, connecting a switched-on Decent scale and
 * disconnecting it. After each tap it waits on the app's Scale singleton, then checks the tile's
 * label and state.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.service.quicksettings.Tile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.devices.DecentScale;
import se.jalnobex.espressolog.android.scale.Scale;

/**
 * The quick settings tile: it shows the scale's state, and a tap scans for the scale, stops the
 * scan or disconnects it.
 */
@RunWith(NativeLibraryTestRunner.class)
public class QuickSettingsTileTest {

    @Rule
    public final SensorHost.App mApp = new SensorHost.App();

    @Before
    public void setUp() {
        BluetoothHost.bluetoothOn();
    }

    /**
     * Calls onStartListening before reading, as the system does when the panel opens, so the label
     * reflects the app's state at that moment rather than the state at the last refresh.
     */
    private static String label(QuickSettingsTile tileService) {
        tileService.onStartListening();
        return tileService.getQsTile().getLabel().toString();
    }

    @Test
    public void scansStopsTheScanConnectsAndDisconnectsTheScale() {
        DecentScale scale = new DecentScale("D5:00:00:00:00:13");
        mApp.start();
        // The service is created without a system panel; the Tile comes from getQsTile, and this
        // same object is checked after every tap.
        QuickSettingsTile tileService = Robolectric.buildService(QuickSettingsTile.class).create().get();
        assertEquals("Espresso Log\nDisconnected", label(tileService));
        Tile tile = tileService.getQsTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        // A tap scans; with no scale about, a second tap stops the scan
        tileService.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // The tap only starts the scan, so the app's clock runs until the Scale singleton reports
        // it.
        AppClock.waitUntil("the app scans", () -> Scale.getInstance().isScanning(), 10000);
        assertEquals("Espresso Log\nScanning", label(tileService));
        tileService.onClick();
        AppClock.waitUntil("the scan stops", () -> !Scale.getInstance().isScanning(), 10000);
        assertEquals("Espresso Log\nDisconnected", label(tileService));
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        // With the scale switched on, a tap connects it and the next one disconnects it
        scale.switchOn();
        tileService.onClick();
        // Both conditions are awaited: the device notifying on its data characteristic and the
        // app's connection state reaching 2 or more, so the label is read only after the app side
        // has caught up.
        AppClock.waitUntil("the scale is connected", () -> scale.isNotifying(DecentScale.DATA)
                && Scale.getInstance().getConnectionState() >= 2, 10000);
        assertEquals("Espresso Log\nConnected", label(tileService));
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        tileService.onClick();
        AppClock.waitUntil("the scale is disconnected", () -> !Scale.getInstance().isConnected(), 10000);
        assertFalse(scale.isConnected());
        assertEquals("Espresso Log\nDisconnected", label(tileService));
        // Exactly one connection over the whole test: the earlier scan, with the scale still off,
        // never reached the device.
        assertTrue(scale.getConnectionCount() == 1);
    }
}
