package se.jalnobex.espressolog.android.ui.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.Brews;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.radarchart.RadarView;
import se.jalnobex.espressolog.android.ui.beans.CoffeeTypes;

/**
 * Statistics of the logged shots, opened from the drawer for the week of the application
 * date: caffeine per weekday, drink types, and the radar shared as an image.
 */
// A phone's screen: the radar's centre pad (300 px) would cover its labels on the default one.
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StatisticsActivityTest {

    private ActivityController<MainActivity> mMain;
    private ActivityController<StatisticsActivity> mStatistics;

    @Before
    public void setUp() {
        // The week of Monday March 2, 2026: two shots on Monday (a cappuccino), a pour over on
        // Wednesday and a shot on Sunday; the Sunday before is another week.
        int redBird = Brews.addCoffee("Red Bird", "Hill Roasters", "2026-02-20", 36f, true);
        int filter = Brews.addCoffee("Long Filter", "Lake Roastery", "2026-02-25", 250f, false);
        Brews.shot("2026-03-01 09:00:00", redBird, "2026-02-20", 18f, 40f, 27000).save();
        Brews.shot("2026-03-02 08:10:00", redBird, "2026-02-20", 18f, 36f, 27000).save();
        Brews.shot("2026-03-02 15:30:00", redBird, "2026-02-20", 18f, 38f, 28000)
                .drinkType(CoffeeTypes.DRINK_CAPPUCCINO).save();
        Brews.shot("2026-03-04 07:45:00", filter, "2026-02-25", 15f, 250f, 180000).pourOver().save();
        Brews.shot("2026-03-08 10:00:00", redBird, "2026-02-20", 18f, 40f, 26000).save();

        mMain = AppHost.start();
    }

    /** Picks the application date in the drawer's date row, then opens the statistics row. */
    private StatisticsActivity openStatistics(int year, int month, int day) {
        MainActivity main = mMain.get();
        AppHost.openDrawerItem(main, 3);
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(year, month, day);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);

        AppHost.openDrawerItem(main, 6);
        mStatistics = AppHost.launchStarted(StatisticsActivity.class);
        AppHost.animate(mStatistics.get(), 500);
        return mStatistics.get();
    }

    @After
    public void tearDown() {
        if (mStatistics != null) {
            AppHost.finish(mStatistics);
        }
        AppHost.finish(mMain);
    }

    @Test
    public void caffeinePerWeekdayAndDrinkTypesOfTheWeek() throws Exception {
        StatisticsActivity statistics = openStatistics(2026, 2, 4);
        RadarView radar = statistics.findViewById(R.id.radar);

        // Espresso yields count 4.2 mg a gram, pour over 0.69: Monday 74 g, Wednesday 250 g,
        // Sunday 40 g of the week.
        assertEquals("Caffeine", title(statistics));
        String message = message(statistics);
        assertTrue(message, message.startsWith("Mar 2 - Mar 8, 2026\n651 mg"));
        assertTrue(message, message.contains("Monday\n311 mg"));
        assertTrue(message, message.contains("Average per day\n93 mg"));
        assertTrue(message, message.contains("Average per shot\n163 mg"));
        // The radar spans 1 to 12 from the least to the most caffeine of a day.
        assertArrayEquals(new int[] {12, 1, 7, 1, 1, 1, 7}, radar.getValues());

        // Tapping a weekday's label on the radar shows that day.
        tapLabel(statistics, radar, 6);
        assertEquals(6, radar.getSelectedIndex());
        assertTrue(message(statistics).contains("Sunday\n168 mg"));

        AppHost.clickMenuItem(statistics, R.id.stats_section_drink_types);
        AppHost.animate(statistics, 500);
        assertEquals("Drink types", title(statistics));
        message = message(statistics);
        assertTrue(message, message.startsWith("Mar 2 - Mar 8, 2026\n4"));
        assertTrue(message, message.contains("Ristretto\n0"));
        assertEquals(CoffeeTypes.DRINK_TYPES.length, radar.getValues().length);
        tapLabel(statistics, radar, CoffeeTypes.DRINK_ESPRESSO);
        assertTrue(message(statistics).contains("Espresso\n2"));
    }

    @Test
    public void shareSendsTheRadarAsAnImage() {
        StatisticsActivity statistics = openStatistics(2026, 2, 4);
        AppHost.clickMenuItem(statistics, R.id.stats_action_share);
        AppHost.animate(statistics, 500);

        File image = new File(statistics.getExternalFilesDir(null), "Exports/EL_TC_1080_0.jpeg");
        assertTrue(image.length() > 0);
        Intent chooser = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                chooser = intent;
            }
        }
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("se.jalnobex.espressolog.android.provider.File",
                ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void weekWithoutShotsShowsZeros() {
        // No shot in the week of February 2: the average of no shots is shown as 0, not NaN.
        StatisticsActivity statistics = openStatistics(2026, 1, 4);
        String message = message(statistics);
        assertTrue(message, message.startsWith("Feb 2 - Feb 8, 2026\n0 mg"));
        assertTrue(message, message.contains("Average per shot\n0 mg"));
        RadarView radar = statistics.findViewById(R.id.radar);
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 1}, radar.getValues());
    }

    private static String title(StatisticsActivity statistics) {
        Toolbar toolbar = statistics.findViewById(R.id.toolbar);
        return ((TextView) toolbar.getChildAt(0)).getText().toString();
    }

    private static String message(StatisticsActivity statistics) {
        return ((TextView) statistics.findViewById(R.id.message_stats)).getText().toString();
    }

    /**
     * Taps the middle of a label as the radar last drew it, once the radar has stopped turning
     * (its turns are timed by the wall clock).
     */
    private static void tapLabel(StatisticsActivity statistics, RadarView radar, int index)
            throws InterruptedException {
        Thread.sleep(450);
        AppHost.animate(statistics, 500);
        ArrayList<Rect> labels = ReflectionHelpers.getField(radar, "mLabelBounds");
        Rect label = labels.get(index);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                (label.left + label.right) / 2f, (label.top + label.bottom) / 2f, 0);
        radar.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP,
                (label.left + label.right) / 2f, (label.top + label.bottom) / 2f, 0);
        radar.dispatchTouchEvent(up);
        Thread.sleep(450);
        AppHost.animate(statistics, 500);
    }
}
