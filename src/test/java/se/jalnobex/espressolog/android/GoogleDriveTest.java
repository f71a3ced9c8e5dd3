/*
 * Tests the Google Drive switch in Settings: a tap while off runs the sign-in, a tap while signed
 * in signs out, and backing out of the sign-in leaves it off. signIn, driveSummary and awaitText
 * are the steps the tests share. The backup test links the app's data paths and runs a
 * DriveServer, backs up, clears a favourite, restores and checks that the favourite came back. The
 * account stays in the GoogleApiHelper singleton, so endProcess clears it after each test.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import se.jalnobex.espressolog.android.servers.DriveServer;
import se.jalnobex.espressolog.android.servers.GoogleSignInScreen;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;

/**
 * Google sign-in and the backup to Google Drive in Settings, against the stand-ins for
 * the sign-in service and for Drive.
 */
@RunWith(NativeLibraryTestRunner.class)
public class GoogleDriveTest {
    /**
     * Position of the Settings row in the drawer list, as openDrawerItem takes it.
     */
    private static final int SETTINGS = 14;
    /**
     * The account the sign-in screen returns; the tests look for it in the summary and key the
     * Drive server's files by it.
     */
    private static final String JANE = "jane@example.com";

    /** The helper is the process's singleton, which outlives the test's app: it forgets the account. */
    @After
    public void endProcess() {
        GoogleApiHelper.getInstance().setAccount(null);
    }

    @Test
    public void signInShowsTheAccountAndSignOutForgetsIt() throws Exception {
        MainActivity activity = AppHost.start().get();
        AppHost.openDrawerItem(activity, SETTINGS);

        signIn(activity);
        assertTrue(driveSummary(activity).contains("using account: " + JANE));
        assertTrue(new PreferenceHelper(activity).getBoolean("pref_save_to_google_drive", false));

        // A second tap while signed in signs out: the summary loses the account, the switch
        // unchecks and GoogleSignIn has no last account.
        activity.findViewById(R.id.switch_google_drive).performClick();
        AppHost.idle(1000);
        assertFalse(driveSummary(activity).contains(JANE));
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_google_drive)).isChecked());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void leavingSettingsRightAfterTheDriveSwitchIsTappedKeepsTheAppRunning() throws Exception {
        MainActivity activity = AppHost.start().get();
        AppHost.openDrawerItem(activity, SETTINGS);
        signIn(activity);

        activity.findViewById(R.id.switch_google_drive).performClick();
        // Back is pressed before any idling, so Settings closes while the sign-out is still
        // pending; the sign-out must still complete.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.idle(1000);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void aCancelledSignInLeavesDriveOff() throws Exception {
        MainActivity activity = AppHost.start().get();
        AppHost.openDrawerItem(activity, SETTINGS);

        activity.findViewById(R.id.switch_google_drive).performClick();
        // The user leaves the sign-in screen without choosing an account.
        GoogleSignInScreen.backOut(activity);
        AppHost.idle(1000);

        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_google_drive)).isChecked());
        // Default true: the assertion holds only if false was actually stored.
        assertFalse(new PreferenceHelper(activity).getBoolean("pref_save_to_google_drive", true));
        assertFalse(driveSummary(activity).contains("using account"));
    }

    @Test
    public void backUpChangeAndRestore() throws Exception {
        MainActivity activity = AppHost.start().get();
        AppHost.linkDataPaths(activity);
        // The server is closed when the try block ends, before the finally block unlinks the data
        // paths.
        try (DriveServer drive = DriveServer.start()) {
            CoffeeDatabase coffees = new CoffeeDatabase(activity);
            // The favourite is the marker: set before the backup, cleared after it, so only the
            // restore can bring it back.
            coffees.setFavorite(1, true);
            AppHost.openDrawerItem(activity, SETTINGS);
            signIn(activity);

            activity.findViewById(R.id.input_user_id).performClick();
            // The first Backup tap opens a warning dialog; the second, on that dialog, confirms
            // it.
            AppHost.clickText("Backup");
            awaitText("Warning!");
            AppHost.clickText("Backup");
            awaitText("Backup complete");
            // Order matters: the folder first, then the three databases and the preferences file.
            assertEquals(Arrays.asList("espresso_log", "Logs.sql", "Coffee.sql", "Grinders.sql",
                    "se.jalnobex.espressolog.android_preferences.xml"), drive.getFileNames(JANE));
            assertEquals("espresso_log", drive.getFolderName(JANE, "Coffee.sql"));
            assertTrue(new String(drive.getContent(JANE, "se.jalnobex.espressolog.android_preferences.xml"),
                    StandardCharsets.UTF_8).contains("pref_save_to_google_drive"));
            AppHost.idle(2000);

            coffees.setFavorite(1, false);

            activity.findViewById(R.id.input_user_id).performClick();
            AppHost.clickText("Restore");
            awaitText("Attention!");
            AppHost.clickText("Restore");
            awaitText("Recovery Complete");
            assertTrue(coffees.isFavorite(1));
        } finally {
            AppHost.unlinkDataPaths(activity);
        }
    }

    @Test
    public void aBackupWhileDriveIsDownAsksNothing() throws Exception {
        MainActivity activity = AppHost.start().get();
        AppHost.openDrawerItem(activity, SETTINGS);
        signIn(activity);

        activity.findViewById(R.id.input_user_id).performClick();
        AppHost.clickText("Backup");
        // At least a second of sleep in twenty steps, idling between them, since no dialog text is
        // awaited here.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppHost.idle(50);
        }

        // No DriveServer runs in this test, so the backup must not get as far as any of its
        // dialogs.
        assertFalse(AppHost.windowTexts().contains("Warning!"));
        assertFalse(AppHost.windowTexts().contains("Attention!"));
        assertFalse(AppHost.windowTexts().contains("Application data"));
    }

    private static void signIn(MainActivity activity) {
        // A tap while off starts the sign-in, which the sign-in screen then completes with the
        // test account.
        activity.findViewById(R.id.switch_google_drive).performClick();
        GoogleSignInScreen.signIn(activity, JANE, "Jane", "Doe");
        AppHost.idle(1000);
    }

    private static String driveSummary(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_google_drive)).getText().toString();
    }

    private static void awaitText(String text) throws InterruptedException {
        // Waits up to 10000 ms for the text to appear in an open window, dialogs included.
        AppHost.idleUntil(() -> AppHost.windowTexts().contains(text), 10000);
    }
}
