/*
 * Drives the settings screen of a freshly started app and checks its effects on the default shared
 * preferences and on the files under the public Documents folder. Each test calls openSettings
 * first, because mMain, settings() and filePicker() all depend on the activity it starts. The
 * backup tests go through backUp, which taps the user id, chooses Backup and confirms, then
 * compare the copied files with the app's own database and preference files. The restore test
 * backs up, deletes the saved shot and feeds file picker results back to the activity, so that the
 * shot only reappears if the restore read the backup.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import se.jalnobex.espressolog.android.host.ExternalStorageDocumentsProvider;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * The settings screen (drawer row 14): its switches and row accessories, and the local backup to
 * Documents/espressolog and restore through the file picker, reached by tapping the user id while
 * Google Drive is off.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * The log id of the single shot these tests save: saveShot stores it as the first value of the
     * log, and the restore test deletes it and reads it back by this same value.
     */
    private static final long SHOT = 1714557600000L;

    /**
     * Set before each test; mMain stays null until openSettings runs.
     */
    private Application mApp;
    private MainActivity mMain;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a new MainActivity for each test and opens drawer row 14, so the settings fragment is
     * only found after this call.
     */
    private void openSettings() {
        mMain = AppHost.start().get();
        AppHost.openDrawerItem(mMain, 14);
    }

    /**
     * Looks the fragment up by its tag; if settings are not showing this returns null and
     * settingsView fails with a NullPointerException.
     */
    private SettingsFragment settings() {
        return (SettingsFragment) mMain.getSupportFragmentManager().findFragmentByTag(
                "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_MAIN");
    }

    private TextView settingsView(int id) {
        return settings().getView().findViewById(id);
    }

    /**
     * The app's default preferences; the backup copies their XML file, which Android names after
     * the package with a "_preferences" suffix.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }

    /** Taps a dialog's button, and lets its listener run. */
    private static void press(Dialog dialog, int which) {
        // The screen shows both AppCompat and framework alert dialogs (the row-accessory choosers
        // are framework ones), so both button lookups are needed.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        AppHost.idle(100);
    }

    /**
     * Both the backup and the restore use this folder, Documents/espressolog on public external
     * storage.
     */
    private static File backupFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "espressolog");
    }

    /**
     * The 34 values fill one log row in the positional order that saveLog reads; only the first,
     * the timestamp, is read back by these tests.
     */
    private void saveShot(long timestamp) {
        Object[] log = {
                timestamp, "2024-05-01 12:00:00", 0, 3, 18.0, 0, 36.0, 93.0, 0, 28000, "-", 1, "-", 1,
                1, 10, 0, 0.0, 3, 3, 3, 3, 3, 3, 3, "2,2,2,2,2", "2,2,2,2,2", "2,2,2,2,2",
                "0,0,0,0,0", "-", "-", "-,-,-,-,-,-,-,-,-,-", "-|-|-|-", "-"};
        new LogsDatabase(mApp).saveLog(log);
    }

    /** Backup: the user id, then Backup on its popup, then Copy on the question. */
    private void backUp() {
        settingsView(R.id.input_user_id).performClick();
        AppHost.clickPopupButton("Backup");
        // Checking the title makes sure the confirmation question was taken, not some other
        // dialog.
        Dialog question = AppHost.awaitDialogAfter(null);
        assertEquals("Attention!", ((TextView) question.findViewById(androidx.appcompat.R.id.alertTitle))
                .getText().toString());
        press(question, DialogInterface.BUTTON_POSITIVE);
        // Waits 2.5 s so that the copying can finish before callers read the files.
        AppHost.idle(2500);
    }

    /** The file picker, if the screen opened it for a result. */
    private Intent filePicker() {
        // Takes started-for-result intents off the shadow's queue until an ACTION_OPEN_DOCUMENT
        // one turns up; the intents it reads are used up, so a second call in the same test
        // returns null.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(mMain).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    @Test
    public void changesTheGeneralSettings() {
        openSettings();
        String userId = prefs().getString("pref_user_id", null);
        assertNotNull(userId);
        assertEquals(userId, settingsView(R.id.input_user_id).getText().toString());
        // A fresh install shows the Basic account type.
        assertEquals("Basic", settingsView(R.id.input_user_account_type).getText().toString());

        ((CompoundButton) settingsView(R.id.switch_shot_notification)).performClick();
        ((CompoundButton) settingsView(R.id.switch_shop_mode)).performClick();
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written makes the assertion fail.
        assertTrue(prefs().getBoolean("pref_shot_notification", false));
        assertFalse(prefs().getBoolean("pref_shop_mode", true));

        // History rows: Chart, Photo or Icon; Beans rows: Chart or Photo.
        assertEquals("Chart", settingsView(R.id.history_row_accessory_type).getText().toString());
        settingsView(R.id.history_row_accessory_type).performClick();
        ListView choices = ((android.app.AlertDialog) AppHost.awaitDialogAfter(null)).getListView();
        // Position 2 with id 2 selects Icon, and the stored int is the same position, 2.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        AppHost.idle(100);
        assertEquals("Icon", settingsView(R.id.history_row_accessory_type).getText().toString());
        assertEquals(2, prefs().getInt("pref_history_row_accessory_type", 0));

        settingsView(R.id.beans_row_accessory_type).performClick();
        choices = ((android.app.AlertDialog) AppHost.awaitDialogAfter(null)).getListView();
        // Position 1 is Photo on the two-item beans list, stored as 1.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        AppHost.idle(100);
        assertEquals("Photo", settingsView(R.id.beans_row_accessory_type).getText().toString());
        assertEquals(1, prefs().getInt("pref_beans_row_accessory_type", 0));
    }

    @Test
    public void backsUpTheDatabasesAndSettingsToDocuments() throws IOException {
        openSettings();
        saveShot(SHOT);

        backUp();

        // The three databases must be copied byte for byte.
        for (String name : new String[] {"Logs.sql", "Coffee.sql", "Grinders.sql"}) {
            assertArrayEquals(name, Files.readAllBytes(mApp.getDatabasePath(name).toPath()),
                    Files.readAllBytes(new File(backupFolder(), name).toPath()));
        }
        String settings = new String(Files.readAllBytes(new File(backupFolder(),
                "se.jalnobex.espressolog.android_preferences.xml").toPath()), StandardCharsets.UTF_8);
        // The user id is looked for as an XML string element, showing that the preferences were
        // written as XML.
        assertTrue(settings, settings.contains(
                "<string name=\"pref_user_id\">" + prefs().getString("pref_user_id", null) + "</string>"));
        // The copying popup has closed.
        assertFalse(shadowOf(mApp).getLatestPopupWindow().isShowing());
    }

    @Test
    public void backsUpASettingWithAnAmpersandAsWellFormedXml() throws IOException {
        openSettings();
        // commit writes synchronously, so the value is on disk before the backup reads the
        // preferences.
        prefs().edit().putString("pref_test_text", "Beans & Co").commit();

        backUp();

        String settings = new String(Files.readAllBytes(new File(backupFolder(),
                "se.jalnobex.espressolog.android_preferences.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(settings, settings.contains(
                "<string name=\"pref_test_text\">Beans &amp; Co</string>"));
    }

    @Test
    public void restoresTheBackupPickedInTheFilePicker() throws IOException {
        // Registers the documents provider so that the content URIs built below resolve under
        // Robolectric.
        Robolectric.setupContentProvider(ExternalStorageDocumentsProvider.class,
                ExternalStorageDocumentsProvider.AUTHORITY);
        openSettings();
        saveShot(SHOT);
        backUp();
        // After the backup the shot is deleted on the phone.
        new LogsDatabase(mApp).deleteLog(SHOT);
        // With the shot gone, finding it again after the restore can only come from the backup.
        assertNull(new LogsDatabase(mApp).getLog(SHOT));

        settingsView(R.id.input_user_id).performClick();
        AppHost.clickPopupButton("Restore");
        press(AppHost.awaitDialogAfter(null), DialogInterface.BUTTON_POSITIVE);

        // The file picker: the user picks the backup's databases.
        Intent picker = filePicker();
        assertNotNull("no file picker was opened", picker);
        // The picker has to allow several files, since both databases are returned in one result.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri logs = ExternalStorageDocumentsProvider.documentUri(new File(backupFolder(), "Logs.sql"));
        Uri coffee = ExternalStorageDocumentsProvider.documentUri(new File(backupFolder(), "Coffee.sql"));
        // Only Logs.sql and Coffee.sql are picked; Grinders.sql is not part of the result.
        ClipData picked = ClipData.newRawUri("", logs);
        picked.addItem(new ClipData.Item(coffee));
        Intent result = new Intent();
        result.setClipData(picked);
        // Taken before the result is delivered, so pref_last_backup at or after it shows that the
        // restore wrote it.
        long before = System.currentTimeMillis();
        shadowOf(mMain).receiveResult(picker, Activity.RESULT_OK, result);
        AppHost.idle(100);

        assertNotNull(new LogsDatabase(mApp).getLog(SHOT));
        assertTrue(prefs().getLong("pref_last_backup", -1) >= before);
        List<String> popup = AppHost.visibleTexts(shadowOf(mApp).getLatestPopupWindow().getContentView());
        assertTrue(popup.toString(), popup.contains("Recovery Complete"));
    }

    @Test
    public void restoresNothingWithoutABackupInDocuments() {
        // No backup has been made in this test, so Documents/espressolog holds no backup when
        // Restore is chosen.
        openSettings();

        settingsView(R.id.input_user_id).performClick();
        AppHost.clickPopupButton("Restore");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Restore failed!", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle))
                .getText().toString());
        // On failure no file picker is opened.
        assertNull(filePicker());
    }
}
