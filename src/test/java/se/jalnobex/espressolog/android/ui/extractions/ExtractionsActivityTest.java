/*
 * Checks ExtractionsActivity, reached through openFromTimerCard, which BrewControlActivityTest
 * also uses. setUp seeds a coffee with two roasts. start and openFromTimerCard keep their
 * controllers in fields, and tearDown finishes the extractions screen before the main one. The
 * tests check the title, the list rows and the bubble chart's entries, labels, description and
 * limit lines. They also switch the roast from the title, change the time limits and bubble value
 * and check what is saved, use pour-over mode, and put seven grinders on one chart. The helpers
 * read the chart's first data set.
 */
package se.jalnobex.espressolog.android.ui.extractions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.Brews;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.ExtractionBubbleChart;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * The extractions of a coffee's roast, opened from the Timer's coffee card: the bubble
 * chart of extraction times with its time limits, the list, the roast date picker in the title
 * and the bubble value type.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtractionsActivityTest {

    /**
     * Set only once a test starts a screen. tearDown checks for null because a test can stop
     * before that.
     */
    private ActivityController<MainActivity> mMain;
    private ActivityController<ExtractionsActivity> mExtractions;

    @Before
    public void setUp() {
        Brews.redBirdWithTwoRoasts();
    }

    /**
     * Keeps the controller so tearDown can finish MainActivity.
     */
    private MainActivity start() {
        mMain = AppHost.start();
        return mMain.get();
    }

    @After
    public void tearDown() {
        if (mExtractions != null) {
            AppHost.finish(mExtractions);
        }
        if (mMain != null) {
            AppHost.finish(mMain);
        }
    }

    /** Taps a value of the Timer's coffee card and opens the screen that it starts. */
    static ActivityController<ExtractionsActivity> openFromTimerCard(MainActivity main, int cardValue) {
        // Tab 1 is the Timer. The click only starts an intent, and idling lets that start happen
        // before launchStarted builds the activity.
        AppHost.selectTab(main, 1);
        main.findViewById(cardValue).performClick();
        AppHost.idle(500);
        ActivityController<ExtractionsActivity> extractions =
                AppHost.launchStarted(ExtractionsActivity.class);
        AppHost.animate(extractions.get(), 500);
        return extractions;
    }

    @Test
    public void coffeeCardShowsTheExtractionsOfTheRoast() throws Exception {
        mExtractions = openFromTimerCard(start(), R.id.card_value_1);
        ExtractionsActivity extractions = mExtractions.get();

        assertEquals("Red Bird\nRoasted Feb 20, 2026\n3 shots  \u2022  54.0 g", title(extractions));
        // Newest first: dose and yield, the time, the grind setting and the grinder ("-" unnamed).
        RecyclerView list = extractions.findViewById(R.id.rv_extractions);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList(
                "17.5 \u2192 35.0 g", "Wednesday, Mar 4 - 08:30", "11 \u2022 8  -",
                "18.5 \u2192 38.0 g", "Tuesday, Mar 3 - 08:20", "12 \u2022 4  -"),
                AppHost.visibleTexts(list).subList(0, 6));

        // One bubble per shot at its extraction time, labelled with its recipe (EBF).
        ExtractionBubbleChart chart = extractions.findViewById(R.id.bubble_chart);
        // Bubble y values are extraction times in milliseconds, in list order with the newest
        // first.
        assertEquals(Arrays.asList(24000f, 31000f, 27000f), bubbleTimes(chart));
        // Labels are dose over yield: 17.5 / 35.0 and 18.0 / 36.0 give 50 %, and 18.5 / 38.0 gives
        // 49 %.
        assertEquals(Arrays.asList("50%", "49%", "50%"), bubbleLabels(chart));
        assertEquals("Recipe (EBF)", chart.getDescription().getText());
        // The default time limits, 35 and 25 s.
        assertEquals(Arrays.asList(35000f, 25000f), limits(chart));

        // The producer on the card opens the same screen.
        AppHost.finish(mExtractions);
        mExtractions = openFromTimerCard(mMain.get(), R.id.card_value_2);
        assertEquals("Red Bird\nRoasted Feb 20, 2026\n3 shots  \u2022  54.0 g", title(mExtractions.get()));
    }

    @Test
    public void titlePicksAnotherRoastDate() {
        mExtractions = openFromTimerCard(start(), R.id.card_value_1);
        ExtractionsActivity extractions = mExtractions.get();

        extractions.findViewById(R.id.title_extractions).performClick();
        AppHost.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView dates = dialog.findViewById(R.id.list_view);
        // One entry for each of the coffee's two roasts. Position 1 is the older January roast.
        assertEquals(2, dates.getAdapter().getCount());
        dates.performItemClick(dates.getAdapter().getView(1, null, dates), 1, 1);
        AppHost.animate(extractions, 500);

        // Picking a date closes the dialog and reloads the title and bubbles for that roast.
        assertTrue(!dialog.isShowing());
        assertEquals("Red Bird\nRoasted Jan 10, 2026\n2 shots  \u2022  38.0 g", title(extractions));
        ExtractionBubbleChart chart = extractions.findViewById(R.id.bubble_chart);
        assertEquals(Arrays.asList(30000f, 28000f), bubbleTimes(chart));
    }

    @Test
    public void timeLimitsAndBubbleValueAreSavedAndDrawn() throws Exception {
        mExtractions = openFromTimerCard(start(), R.id.card_value_1);
        ExtractionsActivity extractions = mExtractions.get();
        ExtractionBubbleChart chart = extractions.findViewById(R.id.bubble_chart);

        AppHost.clickMenuItem(extractions, R.id.action_limits);
        DialogFragment limitsPicker = (DialogFragment) extractions.getSupportFragmentManager()
                .findFragmentByTag("se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
        AlertDialog limitsDialog = (AlertDialog) limitsPicker.getDialog();
        // The picker's integer and decimal wheels are reused for the upper and lower limits.
        NumberPicker upper = limitsDialog.findViewById(R.id.integer_picker);
        NumberPicker lower = limitsDialog.findViewById(R.id.decimal_picker);
        assertEquals(35, upper.getValue());
        assertEquals(25, lower.getValue());
        upper.setValue(40);
        lower.setValue(20);
        limitsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.animate(extractions, 500);
        // The two limits are saved as one string, upper, a dot, then lower. They are redrawn as
        // 40000 and 20000 ms.
        assertEquals("40.20", new PreferenceHelper(extractions)
                .getString("pref_extraction_time_limits", null));
        assertEquals(Arrays.asList(40000f, 20000f), limits(chart));

        // The bubble value list is shown from a thread of its own.
        AppHost.clickMenuItem(extractions, R.id.action_bubbles);
        // Polls up to 50 times, sleeping 20 ms and idling 50 ms each time, until the bubble dialog
        // is posted. The limits dialog is an androidx AlertDialog, not a platform one, so it does
        // not end the loop.
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog); i++) {
            Thread.sleep(20);
            AppHost.idle(50);
        }
        android.app.AlertDialog bubbles = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView types = bubbles.getListView();
        assertEquals("Recipe (EBF)", types.getAdapter().getItem(types.getCheckedItemPosition()));
        // Position 0 of the list is Dose.
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        AppHost.animate(extractions, 500);

        assertEquals(ExtractionsActivity.BUBBLE_VALUE_DOSE,
                new PreferenceHelper(extractions).getInt("pref_bubble_size_value_type", -1));
        assertEquals("Dose", chart.getDescription().getText());
        // With Dose chosen, each label is its shot's dose in list order.
        assertEquals(Arrays.asList("17.5", "18.5", "18.0"), bubbleLabels(chart));
        List<String> rows = AppHost.visibleTexts(extractions.findViewById(R.id.rv_extractions));
        // The row's first text now shows yield and percentage instead of dose and yield.
        assertEquals("35.0 g  \u2022  50 %", rows.get(0));
    }

    @Test
    public void pourOverModeListsTheBrewsOnly() {
        // A pour-over coffee (reference yield above 150 g), selected, with two brews and a shot
        // of the same roast; the pour-over mode is on, as the settings' switch stores it.
        int filter = Brews.addCoffee("Long Filter", "Lake Roastery", "2026-02-25", 250f, true);
        Brews.shot("2026-03-05 07:00:00", filter, "2026-02-25", 15f, 250f, 180000).pourOver().save();
        Brews.shot("2026-03-06 07:00:00", filter, "2026-02-25", 16f, 256f, 200000).pourOver().save();
        Brews.shot("2026-03-06 09:00:00", filter, "2026-02-25", 18f, 36f, 27000).save();
        new PreferenceHelper(RuntimeEnvironment.getApplication())
                .putBoolean("pref_pour_over_mode_enabled", true);

        mExtractions = openFromTimerCard(start(), R.id.card_value_1);
        ExtractionsActivity extractions = mExtractions.get();

        // Only the two pour-over brews are counted, and 31.0 g is their doses, 15 + 16. The
        // espresso shot of the same roast is left out.
        assertEquals("Long Filter\nRoasted Feb 25, 2026\n2 brews  \u2022  31.0 g", title(extractions));
        ExtractionBubbleChart chart = extractions.findViewById(R.id.bubble_chart);
        // Newest first: the 200 s brew of March 6, then the 180 s brew of March 5.
        assertEquals(Arrays.asList(200000f, 180000f), bubbleTimes(chart));
        // Recipes as brew ratios; times on a scale of 2 to 5 minutes.
        assertEquals(Arrays.asList("16:1", "17:1"), bubbleLabels(chart));
        assertEquals("Recipe (Ratio)", chart.getDescription().getText());
        assertEquals(120000f, chart.getAxisRight().getAxisMinimum(), 0f);
        assertEquals(300000f, chart.getAxisRight().getAxisMaximum(), 0f);
    }

    @Test
    public void chartShowsTheShotsOfSevenGrinders() {
        // Seven shots of the selected coffee's roast, each ground on another grinder.
        int coffee = Brews.addCoffee("Seven Mills", "Hill Roasters", "2026-02-20", 36f, true);
        SQLiteDatabase db = new LogsDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int grinder = 1; grinder <= 7; grinder++) {
            // The day is built by appending one digit, so this date string works only for grinders
            // 1 to 9.
            long logId = Brews.shot("2026-03-0" + grinder + " 08:00:00", coffee, "2026-02-20", 18f, 36f, 27000).save();
            // Gives each saved log its own grinder id, 1 to 7, straight in the logs table.
            db.execSQL("UPDATE logs SET grinder_id = ? WHERE log_id = ?", new Object[] {grinder, logId});
        }
        db.close();

        mExtractions = openFromTimerCard(start(), R.id.card_value_1);
        ExtractionBubbleChart chart = mExtractions.get().findViewById(R.id.bubble_chart);
        // All seven shots become bubbles, one for each grinder.
        assertEquals(7, bubbles(chart).getEntryCount());
    }

    private static String title(ExtractionsActivity extractions) {
        return ((TextView) extractions.findViewById(R.id.title_extractions)).getText().toString();
    }

    /**
     * Reads the first data set only. It needs chart data to be loaded.
     */
    private static IBubbleDataSet bubbles(ExtractionBubbleChart chart) {
        BubbleData data = chart.getData();
        return data.getDataSetByIndex(0);
    }

    private static List<Float> bubbleTimes(ExtractionBubbleChart chart) {
        List<Float> times = new ArrayList<>();
        IBubbleDataSet set = bubbles(chart);
        for (int i = 0; i < set.getEntryCount(); i++) {
            times.add(set.getEntryForIndex(i).getY());
        }
        return times;
    }

    private static List<String> bubbleLabels(ExtractionBubbleChart chart) {
        List<String> labels = new ArrayList<>();
        IBubbleDataSet set = bubbles(chart);
        for (int i = 0; i < set.getEntryCount(); i++) {
            BubbleEntry entry = set.getEntryForIndex(i);
            // Labels come from the set's own value formatter, the same text the chart draws on
            // each bubble.
            labels.add(set.getValueFormatter().getBubbleLabel(entry));
        }
        return labels;
    }

    private static List<Float> limits(ExtractionBubbleChart chart) {
        List<Float> limits = new ArrayList<>();
        for (LimitLine line : chart.getAxisRight().getLimitLines()) {
            limits.add(line.getLimit());
        }
        return limits;
    }
}
