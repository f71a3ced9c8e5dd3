/*
 * Drives the History screen on Robolectric. Logs are saved straight into LogsDatabase with
 * seedLog, MainActivity is started, and the list, toolbar title, drawer and week calendar are read
 * as drawn. Days are changed with the date picker from drawer row 3 and with taps and flings on
 * the week calendar, built from raw touch events. Rows are opened, swiped and long-pressed to
 * edit, delete and mark logs as recipes. rows, tapDay, flingWeek and swipe each let the main
 * looper run after acting, so the checks that follow see the updated views.
 */
package se.jalnobex.espressolog.android.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;

/**
 * The History screen: the logs of a day, reached with the date picker and the week calendar, and
 * the log rows' actions (open and edit, delete, recipe).
 */
@RunWith(NativeLibraryTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Both the seeded date strings and their timestamps come from this pattern in the default time
     * zone, so a log falls on the day its string names.
     */
    private static final SimpleDateFormat LOG_DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Test
    public void movesBetweenDaysAndWeeks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        seedLog(context, "2024-03-05 08:30:00", 18.0f);
        seedLog(context, "2024-03-06 09:15:00", 19.0f);
        seedLog(context, "2024-02-28 07:45:00", 17.5f);
        MainActivity main = AppHost.start().get();
        // The app opens on today, and none of the seeded logs is from today.
        assertTrue(rows(main).isEmpty());

        // Drawer row 3: jump to Wednesday, March 6, 2024 with the date picker
        AppHost.openDrawerItem(main, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 2 is March.
        picker.updateDate(2024, 2, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
        assertEquals("Wednesday, Mar 6", title(main));
        // The percentage matches dose over the 36 g yield: 19 / 36 is 52.8, shown as 53 %. The 28
        // s comes from the seeded 28000 ms.
        assertEquals(List.of("Unknown beans | Wednesday, Mar 6 - 09:15 | 28 s • 53 %"), rows(main));
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer row 3 shows the chosen date as its text.
        assertTrue(AppHost.visibleTexts(drawer.getAdapter().getView(3, null, drawer)).contains("March 6, 2024"));
        View calendar = main.findViewById(R.id.weekCalendar);
        // The calendar shows the week of the chosen day, whose first cell is Monday, March 4.
        assertEquals("Mon\n4", AppHost.visibleTexts(calendar).get(0));

        // Tap Tuesday of that week
        tapDay(calendar, 1);
        assertEquals("Tuesday, Mar 5", title(main));
        assertEquals(List.of("Unknown beans | Tuesday, Mar 5 - 08:30 | 28 s • 50 %"), rows(main));
        // The tap also moves the application-wide date, not just the view.
        assertEquals("2024-03-05", CalendarHelper.getShortDate(CalendarHelper.getApplicationDate(main)));

        // Page to the week before (only the title follows), then tap its Wednesday
        flingWeek(calendar, true);
        assertEquals("Monday, Feb 26", title(main));
        assertEquals("Mon\n26", AppHost.visibleTexts(calendar).get(0));
        tapDay(calendar, 2);
        assertEquals("Wednesday, Feb 28", title(main));
        // 17.5 / 36 is 48.6, shown as 49 %.
        assertEquals(List.of("Unknown beans | Wednesday, Feb 28 - 07:45 | 28 s • 49 %"), rows(main));

        // The date picker's Today button comes back to today, which has no logs
        AppHost.openDrawerItem(main, 3);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The neutral button is Today here and goes back to the current date.
        picker.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle(1000);
        assertEquals(CalendarHelper.getDateStringForToolbar(new Date()), title(main));
        assertTrue(rows(main).isEmpty());
    }

    @Test
    public void opensEditsAndDeletesALog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Dated now, so the log is in the list the app opens on.
        long timestamp = seedLog(context, LOG_DATE.format(new Date()), 18.0f);
        MainActivity main = AppHost.start().get();
        RecyclerView list = main.findViewById(R.id.rv_logs);
        // The row text is passed as the failure message; 18 / 36 gives 50 %.
        assertTrue(rows(main).get(0), rows(main).get(0).endsWith("28 s • 50 %"));

        // Tap the row, change the dose, save
        list.getChildAt(0).performClick();
        LogActivity log = AppHost.launchStarted(LogActivity.class).get();
        // The log screen is opened for the tapped row through its timestamp.
        assertEquals(timestamp, log.getIntent().getLongExtra("EXTRA_LOG_TIMESTAMP", 0));
        AppHost.typeText(log.findViewById(R.id.input_log_brew_dose), "19.5");
        // The typed dose is shown with " g".
        assertEquals("19.5 g", ((TextView) log.findViewById(R.id.input_log_brew_dose)).getText().toString());
        AppHost.clickMenuItem(log, R.id.action_save);
        assertTrue(log.isFinishing());
        // The dose comes back from the database as text and is parsed to compare exactly with
        // 19.5.
        assertEquals(19.5f, Float.parseFloat(new LogsDatabase(context).getLog(timestamp)[LogsDatabase.BREW_DOSE].toString()), 0f);
        // 19.5 / 36 is 54.2, so the row now reads 54 %.
        assertTrue(rows(main).get(0), rows(main).get(0).endsWith("28 s • 54 %"));

        // Open it again and delete it from the menu
        list.getChildAt(0).performClick();
        log = AppHost.launchStarted(LogActivity.class).get();
        assertTrue(AppHost.visibleTexts(log.getWindow().getDecorView()).contains("19.5 g"));
        AppHost.clickMenuItem(log, R.id.action_delete);
        AlertDialog confirm = (AlertDialog) AppHost.awaitDialogAfter(null);
        assertTrue(AppHost.visibleTexts(confirm.getWindow().getDecorView()).contains("Delete this log?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        assertTrue(log.isFinishing());
        // getLog returns null once the timestamp is gone.
        assertNull(new LogsDatabase(context).getLog(timestamp));
        assertTrue(rows(main).isEmpty());
    }

    /**
     * The rows are swiped with touch events on the list, which ItemTouchHelper turns into the swipe
     * callback's onSwiped, as a finger would.
     */
    @Test
    public void swipesARowToRecipeAndToTrash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long timestamp = seedLog(context, LOG_DATE.format(new Date()), 18.0f);
        MainActivity main = AppHost.start().get();
        RecyclerView list = main.findViewById(R.id.rv_logs);
        LogsDatabase logs = new LogsDatabase(context);
        // The recipes page that a recipe swipe writes, under the app's external files folder.
        File recipes = new File(context.getExternalFilesDir(null), "Exports/coffee_recipes.html");

        // Swipe right: a recipe, marked on the row and written to the recipes page
        swipe(main, list, 0, true);
        assertTrue(logs.isRecipe(timestamp));
        // A recipe row carries a start drawable on its title.
        assertNotNull(((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getCompoundDrawablesRelative()[0]);
        assertTrue(recipes.exists());

        // Long press: the popup offers to clear the recipe
        list.getChildAt(0).performLongClick();
        // The long press shows a popup rather than a dialog, and its first button clears the
        // recipe here.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(AppHost.visibleTexts(popup.getContentView()).contains("Clear recipe"));
        popup.getContentView().findViewById(R.id.popup_window_button_1).performClick();
        AppHost.idle(500);
        assertFalse(logs.isRecipe(timestamp));

        // Swipe left: Cancel keeps the log, Delete removes it
        swipe(main, list, 0, false);
        AlertDialog confirm = (AlertDialog) AppHost.awaitDialogAfter(null);
        assertTrue(AppHost.visibleTexts(confirm.getWindow().getDecorView()).contains("Delete log?"));
        // Cancel closes the dialog and keeps both the log and its row.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(500);
        assertNotNull(logs.getLog(timestamp));
        assertEquals(1, rows(main).size());

        swipe(main, list, 0, false);
        confirm = (AlertDialog) AppHost.awaitDialogAfter(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        assertNull(logs.getLog(timestamp));
        assertTrue(rows(main).isEmpty());
    }

    /** Saves a log of coffee 1 and grinder 1 with a 36 g yield and 28 s, as the timer would. */
    static long seedLog(Context context, String date, float dose) throws Exception {
        // Parsing uses LOG_DATE, so dates must follow "yyyy-MM-dd HH:mm:ss" or parse throws a
        // ParseException, which the callers declare.
        long timestamp = LOG_DATE.parse(date).getTime();
        // Index 0 is the timestamp, 1 the date string, 4 the dose, 6 the 36 g yield and 9 the
        // 28000 ms time; the other values stay fixed.
        Object[] log = {
                timestamp, date, 0, 3, dose, 0, 36.0f, 93.0, 0, 28000, "-", 1, "-", 1, 1, 0, 0, 5.0f,
                3, 3, 3, 3, 3, 3, 3, "2,2,2,2,2", "2,2,2,2,2", "2,2,2,2,2", "0,0,0,0,0", "-", "-",
                "-,-,-,-,-,-,-,-,-,-", "-|-|-|-", "-"};
        new LogsDatabase(context).saveLog(log);
        return timestamp;
    }

    static String title(MainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    /** The texts of each row of the log list, as drawn. */
    static List<String> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rv_logs);
        // Runs pending layout and animations first, so the children reflect the latest data.
        AppHost.animate(main, 100);
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows outside the laid-out area are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", AppHost.visibleTexts(list.getChildAt(i))));
        }
        return rows;
    }

    /** Taps a day of the week calendar, 0 Monday to 6 Sunday. */
    static void tapDay(View calendar, int day) {
        // The calendar's width is split into seven columns and the centre of one is tapped: with a
        // width of 700, day 1 gives x = 700 × 1.5 / 7 = 150.
        float x = calendar.getWidth() * (day + 0.5f) / 7;
        float y = calendar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 60 ms apart make a tap rather than a drag.
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle(1000);
    }

    /** Flings the week calendar; a fling to the right brings the week before. */
    static void flingWeek(View calendar, boolean toTheRight) {
        // Starts at 20 % and ends at 80 % of the width for a right fling, and the other way round
        // for a left one.
        float from = calendar.getWidth() * (toTheRight ? 0.2f : 0.8f);
        float to = calendar.getWidth() * (toTheRight ? 0.8f : 0.2f);
        float y = calendar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves 10 ms apart make a quick drag; with a width of 1000 they land at 320, 440,
        // 560, 680 and 800.
        for (int i = 1; i <= 5; i++) {
            calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 5, y, 0));
        }
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        AppHost.idle(1000);
    }

    /** Drags a row of the list across most of its width, frame by frame, and lets it go. */
    static void swipe(MainActivity main, RecyclerView list, int position, boolean toTheRight) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        // Runs from 10 % to 90 % of the list width for a right swipe, and the reverse for a left
        // one.
        float from = list.getWidth() * (toTheRight ? 0.1f : 0.9f);
        float to = list.getWidth() * (toTheRight ? 0.9f : 0.1f);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Twenty moves, each after one 16 ms frame and stamped with the current clock, so the row
        // follows the finger across frames as in a real drag.
        for (int i = 1; i <= 20; i++) {
            AppHost.idle(16);
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 20, y, 0));
        }
        AppHost.idle(16);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        // Leaves time for the swipe-out animation and the callbacks it triggers.
        AppHost.animate(main, 1500);
    }
}
