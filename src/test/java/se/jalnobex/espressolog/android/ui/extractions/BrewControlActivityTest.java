/*
 * Opens BrewControlActivity from its three entry points and checks the title, the axis range and
 * the scatter points. setUp seeds the Red Bird roasts and starts MainActivity. launched registers
 * each further controller so that tearDown can finish them all in reverse. The points helper reads
 * the first data set's entries. tap sends a down and an up event at the same spot to select or
 * clear a point.
 */
package se.jalnobex.espressolog.android.ui.extractions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.utils.MPPointD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.Brews;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.CustomScatterChart;
import se.jalnobex.espressolog.android.ui.history.LogActivity;

/**
 * The brew control chart from its three callers: the Timer's toolbar, the extractions'
 * menu and the extraction value of the log screen. Shots with a TDS reading are its points.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrewControlActivityTest {

    /**
     * Every controller started, in order. tearDown finishes them from last to first.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    private MainActivity mMain;

    @Before
    public void setUp() {
        Brews.redBirdWithTwoRoasts();
        ActivityController<MainActivity> main = AppHost.start();
        mControllers.add(main);
        mMain = main.get();
    }

    @After
    public void tearDown() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            AppHost.finish(mControllers.get(i));
        }
    }

    /**
     * Builds the activity that the last intent started, then runs its animations so the chart and
     * title are filled before the checks.
     */
    private <T extends android.app.Activity> T launched(Class<T> activityClass) {
        ActivityController<T> controller = AppHost.launchStarted(activityClass);
        mControllers.add(controller);
        AppHost.animate(controller.get(), 500);
        return controller.get();
    }

    @Test
    public void timerToolbarOpensTheChartOfTheBrewMethod() {
        AppHost.selectTab(mMain, 1);
        AppHost.clickMenuItem(mMain, R.id.action_brew_control);
        BrewControlActivity brewControl = launched(BrewControlActivity.class);

        // From the Timer the chart covers the brew method, not a roast, so no points are loaded.
        assertEquals("Brew control\nEspresso", title(brewControl));
        CustomScatterChart chart = brewControl.findViewById(R.id.brew_control_chart);
        assertNull(chart.getData());
        // Espresso strength runs from 1 to 20 % TDS.
        assertEquals(1f, chart.getAxisRight().getAxisMinimum(), 0f);
        assertEquals(20f, chart.getAxisRight().getAxisMaximum(), 0f);
    }

    @Test
    public void extractionsMenuShowsTheRoastsShotsWithTds() throws Exception {
        ExtractionsActivity extractions = openExtractions();
        AppHost.clickMenuItem(extractions, R.id.action_chart);
        BrewControlActivity brewControl = launched(BrewControlActivity.class);

        assertEquals("Red Bird\nRoasted Feb 20, 2026\n1 of 3 shots with TDS", title(brewControl));
        // 38 g at 9.5 % TDS from 18.5 g extracted 19.5 %.
        CustomScatterChart chart = brewControl.findViewById(R.id.brew_control_chart);
        Entry point = points(chart).get(0);
        assertEquals(1, points(chart).size());
        // x is the extraction yield and y the TDS: 38.0 g × 9.50 % / 18.5 g ≈ 19.5 %.
        assertEquals(19.5f, point.getX(), 0f);
        assertEquals(9.5f, point.getY(), 0f);

        // Tapping the point shows its shot.
        MPPointD pixel = chart.getPixelForValues(point.getX(), point.getY(), YAxis.AxisDependency.RIGHT);
        tap(chart, (float) pixel.x, (float) pixel.y);
        AppHost.animate(brewControl, 500);
        TextView selection = brewControl.findViewById(R.id.brew_control_selection);
        assertEquals(View.VISIBLE, selection.getVisibility());
        assertEquals("Tuesday, Mar 3 - 08:20\n18.5 \u2192 38.0 g  \u2022  9.50 % TDS  \u2022  19.5 % EY",
                selection.getText().toString());

        // Tapping it again clears the selection.
        tap(chart, (float) pixel.x, (float) pixel.y);
        AppHost.animate(brewControl, 500);
        assertEquals(View.GONE, selection.getVisibility());
    }

    @Test
    public void logScreensExtractionValueShowsTheShot() {
        ExtractionsActivity extractions = openExtractions();
        RecyclerView list = extractions.findViewById(R.id.rv_extractions);
        // The second row is the shot with the TDS reading.
        list.getChildAt(1).performClick();
        AppHost.idle(500);
        LogActivity log = launched(LogActivity.class);

        TextView extraction = log.findViewById(R.id.log_extraction);
        // The log shows the same 19.5 % that the chart plots for this shot.
        assertEquals("19.5 %", extraction.getText().toString());
        extraction.performClick();
        AppHost.idle(500);
        BrewControlActivity brewControl = launched(BrewControlActivity.class);

        // Opened from a log, the chart covers only that shot, hence 1 of 1.
        assertEquals("Red Bird\nRoasted Feb 20, 2026\n1 of 1 shots with TDS", title(brewControl));
        CustomScatterChart chart = brewControl.findViewById(R.id.brew_control_chart);
        assertEquals(1, points(chart).size());
        assertEquals(9.5f, points(chart).get(0).getY(), 0f);
    }

    /**
     * Reuses the extractions test's navigation and registers the controller so tearDown finishes
     * it.
     */
    private ExtractionsActivity openExtractions() {
        ActivityController<ExtractionsActivity> controller =
                ExtractionsActivityTest.openFromTimerCard(mMain, R.id.card_value_1);
        mControllers.add(controller);
        return controller.get();
    }

    private static String title(BrewControlActivity brewControl) {
        return ((TextView) brewControl.findViewById(R.id.title_brew_control)).getText().toString();
    }

    /**
     * Reads only the first data set. It needs chart data, which is why the Timer test checks
     * getData directly.
     */
    private static List<Entry> points(CustomScatterChart chart) {
        ScatterData data = chart.getData();
        IScatterDataSet set = data.getDataSetByIndex(0);
        List<Entry> points = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            points.add(set.getEntryForIndex(i));
        }
        return points;
    }

    /**
     * Both events share one down time. The up comes 50 ms later at the same point, which the chart
     * takes as a tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
