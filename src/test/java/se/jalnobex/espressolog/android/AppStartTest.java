/*
 * Drives the app's start under Robolectric with native graphics. AppHost launches MainActivity,
 * and the tests check what the first screen shows and what the start works out from a location
 * fix. The first test also saves a screenshot and prints the visible texts, so each run leaves a
 * picture of the start screen.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.jalnobex.espressolog.android.thermometer.Thermometer;

/**
 * The app's start, as the README's start command runs it: MainActivity is launched, a screenshot
 * of its screen is saved as target/start.png and the texts that the screen shows are printed.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsOnTheHistoryScreen() throws Exception {
        // get() gives the MainActivity that AppHost started; its decor view is the root for both
        // the screenshot and the text scan.
        MainActivity activity = AppHost.start().get();
        View root = activity.getWindow().getDecorView();

        File screenshot = AppHost.screenshot(root, "start");
        List<String> texts = AppHost.visibleTexts(root);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
        System.out.println("The screen shows: " + texts);

        assertTrue(texts.contains("History"));
        // Besides the History text, the start must have added a fragment under the tag "1".
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("1"));
    }

    /** With a location fix, the start works out the boiling point at its altitude (native-lib). */
    @Test
    public void startsWithTheBoilingPointOfItsAltitude() {
        Context app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the start. A GPS fix at 1000 m altitude
        // with 5 m accuracy becomes the last known location of an enabled GPS provider, so it is
        // there when MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAltitude(1000.0);
        fix.setAccuracy(5f);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity activity = AppHost.start().get();

        // From the 1000 m fix the boiling point must be 96.6 within 0.1 either way. The altitude
        // is kept as a string with two decimals, "1000.00".
        assertEquals(96.6f, Thermometer.getInstance().getBoilingPoint(), 0.1f);
        assertEquals("1000.00", new PreferenceHelper(activity).getString("pref_last_altitude", null));
    }
}
