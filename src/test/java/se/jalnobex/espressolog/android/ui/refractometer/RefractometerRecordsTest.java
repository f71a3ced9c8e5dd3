/*
 * Drives the refractometer flow end to end in Robolectric. Each test starts MainActivity and hands
 * it an NDEF message of text records through onNewIntent. It then opens the RefractometerActivity
 * that the message started and checks the screen, the stored preference string, the exported CSV,
 * the filter, the delete and the pick into an open log. Messages that hold no usable readings must
 * start nothing and store nothing. The helpers poll for dialogs and popups because the app builds
 * them asynchronously, and most steps are followed by AppHost.idle so that queued work runs before
 * the asserts.
 */
package se.jalnobex.espressolog.android.ui.refractometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.refractometer.Refractometer;
import se.jalnobex.espressolog.android.ui.history.LogActivity;

/**
 * Refractometer readings handed over by NFC (an Atago device's NDEF text records): the records
 * screen that the app opens for them, their export, and a record picked into the open log.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefractometerRecordsTest {

    /**
     * Two readings under one title row. Each data row carries a timestamp, a sample name and the
     * value that the screen later shows.
     */
    private static final String TDS_RECORD = "Date,TDS [%],Sample\n"
            + "2024/05/03 09:15:20,Espresso,9.52\n"
            + "2024/05/03 09:20:05,Espresso,9.81\n";
    /**
     * A second NDEF record with a different title row, so one message carries readings of two
     * kinds.
     */
    private static final String BRIX_RECORD = "Date,Brix [%],Sample\n"
            + "2024/05/03 10:02:44,Filter,1.64\n";

    @Test
    public void nfcReadingsOpenTheRecordsScreen() throws Exception {
        ActivityController<MainActivity> main = AppHost.start();
        // Both records go into one NDEF message, and together they give the three readings counted
        // on the screen.
        deliverNfc(main, TDS_RECORD, BRIX_RECORD);

        RefractometerActivity records = AppHost.launchStarted(RefractometerActivity.class).get();
        List<String> texts = AppHost.visibleTexts(records.getWindow().getDecorView());
        System.out.println("The records screen shows: " + texts);

        // The first visible text is the header, and its count covers the readings of both records:
        // 2 TDS + 1 Brix = 3.
        assertTrue(texts.get(0), texts.get(0).startsWith("Records (3)"));
        assertTrue(texts.contains("9.52 % TDS"));
        assertTrue(texts.contains("9.81 % TDS"));
        assertTrue(texts.contains("1.64 % Brix"));
        String stored = PreferenceManager.getDefaultSharedPreferences(records)
                .getString("pref_refractometer_records", "");
        // The stored string starts with the first reading's time in epoch milliseconds (parsed in
        // the default time zone, as time() does), followed by the fields shown here, and ends that
        // entry with a semicolon.
        assertTrue(stored, stored.startsWith(time("2024/05/03 09:15:20") + ",1,9.52,0.0;"));
    }

    @Test
    public void exportWritesTheRecordsToCsv() throws Exception {
        ActivityController<MainActivity> main = AppHost.start();
        deliverNfc(main, TDS_RECORD);
        RefractometerActivity records = AppHost.launchStarted(RefractometerActivity.class).get();

        AppHost.clickMenuItem(records, R.id.action_export);
        // The export menu item only opens a popup, and the file is written when that popup's
        // Export button is tapped.
        clickPopupButton(records, "Export");

        // The file is found by its name suffix under the app's external Exports folder, so the
        // prefix in front of the suffix can be anything.
        File[] files = new File(records.getExternalFilesDir(null), "Exports")
                .listFiles((dir, name) -> name.endsWith("_refractometer_records.csv"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        // The header names the value column after the record's title row and adds a temperature
        // column.
        assertEquals("\"Date\",\"TDS [%]\",\"Temp [degC]\"", lines.get(0));
        // The slashes of the NFC timestamp become dashes in the export, and the temperature is
        // written as 0.0.
        assertEquals("2024-05-03 09:15:20,9.52,0.0", lines.get(1));
        assertEquals("2024-05-03 09:20:05,9.81,0.0", lines.get(2));
        // A header plus the two TDS rows, because only TDS_RECORD was delivered in this test.
        assertEquals(3, lines.size());
    }

    @Test
    public void filterKeepsTheChosenRecords() throws Exception {
        // Readings stamped with the current time, in the same pattern as the fixed rows, so the
        // test has recent rows next to the older fixed ones.
        String today = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        ActivityController<MainActivity> main = AppHost.start();
        // Six readings in all. The 0.05 reading is shown as "Measurement error" before any filter
        // is applied.
        deliverNfc(main, TDS_RECORD + today + ",Espresso,10.12\n" + today + ",Espresso,0.05\n",
                "Date,Brix [%],Sample\n" + today + ",Filter,1.64\n");
        RefractometerActivity records = AppHost.launchStarted(RefractometerActivity.class).get();
        View screen = records.getWindow().getDecorView();
        assertTrue(AppHost.visibleTexts(screen).contains("Measurement error"));

        AppHost.clickMenuItem(records, R.id.action_filter);
        // Item 3 of the filter dialog; the same index is what the preference holds afterwards.
        shadowOf(latestDialog()).clickOnItem(3);
        AppHost.idle(1000);

        List<String> texts = AppHost.visibleTexts(screen);
        // Of the six readings, the chosen filter leaves two: the current-time 10.12 TDS and the
        // current-time 1.64 Brix.
        assertTrue(texts.get(0), texts.get(0).startsWith("Records (2)"));
        assertTrue(texts.contains("10.12 % TDS"));
        assertTrue(texts.toString(), texts.contains("1.64 % Brix"));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(records)
                .getInt("pref_refractometer_record_filter", 0));
    }

    @Test
    public void deleteClearsTheRecords() throws Exception {
        ActivityController<MainActivity> main = AppHost.start();
        deliverNfc(main, TDS_RECORD);
        RefractometerActivity records = AppHost.launchStarted(RefractometerActivity.class).get();

        AppHost.clickMenuItem(records, R.id.action_delete);
        // The positive button of the confirmation dialog carries out the delete.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);

        // The delete empties both the stored preference string and the in-memory list of the
        // Refractometer singleton, and the screen finishes.
        assertTrue(records.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(records)
                .getString("pref_refractometer_records", ""));
        assertTrue(Refractometer.getInstance().getRecords().isEmpty());
    }

    @Test
    public void pickedRecordSetsTheTdsOfTheOpenLog() throws Exception {
        ActivityController<MainActivity> main = AppHost.start();
        MainActivity activity = main.get();
        // Tab 1 shows the timer. A shot timed there opens LogActivity, which gives the pick a log
        // to write into.
        AppHost.selectTab(activity, 1);
        View timerButton = activity.findViewById(R.id.timer_seekbar_value_bottom_right);
        // Start the timer, let 20 s of idle time pass, then stop it. The stop opens the new log.
        timerButton.performClick();
        AppHost.idle(20000);
        timerButton.performClick();
        LogActivity log = AppHost.launchStarted(LogActivity.class).get();
        TextView strength = log.findViewById(R.id.log_brew_strength);
        // Before the pick, the strength field of the new log reads "Unknown".
        assertEquals("Unknown", strength.getText().toString());

        deliverNfc(main, TDS_RECORD);
        RefractometerActivity records = AppHost.launchStarted(RefractometerActivity.class).get();
        RecyclerView list = records.findViewById(R.id.rv_records);
        // the newest record comes first
        list.getChildAt(0).performClick();
        AppHost.idle(1000);

        assertTrue(records.isFinishing());
        // The first list child is the 9.81 reading, shown in the log rounded to one decimal as
        // "9.8 %".
        assertTrue(strength.getText().toString(), strength.getText().toString().startsWith("9.8 % ("));
    }

    @Test
    public void messageWithoutReadingsOpensNothing() throws Exception {
        ActivityController<MainActivity> main = AppHost.start();
        // Clears the queue of started activities, so that the null check below can only see an
        // activity started by this message.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // a text that is no refractometer export, and a title row that names no known value
        deliverNfc(main, "Hello", "Date,Sugar,Sample\n2024/05/03 09:15:20,Espresso,9.52\n");

        // Neither record yields a reading: the first has no title row at all, and the second names
        // a value the app does not know.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main.get())
                .getString("pref_refractometer_records", ""));
    }

    /**
     * Hands the app an NDEF message of text records as Android does when a tag is read: an
     * NDEF_DISCOVERED intent to the running MainActivity (singleTop), through onNewIntent.
     */
    private static void deliverNfc(ActivityController<MainActivity> main, String... texts) {
        // One text record per string, in the order given, all tagged with the language code "en".
        NdefRecord[] records = new NdefRecord[texts.length];
        for (int i = 0; i < texts.length; i++) {
            records[i] = NdefRecord.createTextRecord("en", texts[i]);
        }
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.setType("text/plain");
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(records)});
        // MainActivity is already running, so the intent is delivered through newIntent rather
        // than by starting a new activity.
        main.newIntent(intent);
        AppHost.idle(1000);
    }

    /** The dialog that the app shows next (it builds it on a worker thread, then on the UI thread). */
    private static AlertDialog latestDialog() throws InterruptedException {
        // Polls up to 100 times, sleeping 10 ms and idling 10 ms each time, which gives about a
        // second at most. It may still return null if no dialog appeared.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            AppHost.idle(10);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the button with the given text in the newest window that the app added (a popup). */
    private static void clickPopupButton(Activity activity, String text) {
        // The last view in the window manager's list is the window added most recently, which is
        // the popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        Button button = findButton(windows.get(windows.size() - 1), text);
        button.performClick();
        AppHost.idle(1000);
    }

    private static Button findButton(View view, String text) {
        // Matches only a visible Button whose text equals the given text. contentEquals compares
        // the CharSequence against the String.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE
                && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Searches depth first and returns the first match in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        // No visible button with that text anywhere under this view.
        return null;
    }

    private static long time(String date) throws Exception {
        // Parsed in the default time zone, the same way the app's stored entry is checked above.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date).getTime();
    }
}
