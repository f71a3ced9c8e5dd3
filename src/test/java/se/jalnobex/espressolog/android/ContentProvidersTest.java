/*
 * Drives the app's content providers through the application's ContentResolver, as another app
 * would. The logs tests insert a shot built by companionShot, then check the History list, the
 * copied video and the stored row, and the first test goes on to query, update and delete that
 * same row, keyed by the shot's timestamp as log_id. A shot under ten seconds must be refused,
 * leaving no row and no file. The catalogue test reads the coffee, grinder and machine providers
 * and checks that an insert into the coffee one stores nothing.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;
import se.jalnobex.espressolog.android.ui.machine.MachinesDatabase;

/**
 * The app's content providers as other apps use them, through a ContentResolver and the
 * authorities of the manifest: the logs provider that the companion video app writes shots through,
 * and the read-only coffee, grinder and machine catalogues.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentProvidersTest {

    /**
     * An accepted insert answers with this URI plus "/id/" and the shot's timestamp, as the insert
     * tests assert.
     */
    private static final Uri LOGS =
            Uri.parse("content://se.jalnobex.espressolog.android.provider.LogsDatabaseContent");

    /**
     * Goes through the Robolectric application, so the calls reach the providers declared for the
     * app under test.
     */
    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A shot as the companion app sends it: each column's value as an SQL literal. */
    private static ContentValues companionShot(long timestamp, long durationMs, Uri video) {
        // No locale or time zone is given, so the date text follows the defaults and shows the
        // same moment as the timestamp.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
        // One literal per column, in LogsDatabase.COLUMNS order: 0 is the timestamp (log_id), 4
        // the 18.5 dose read back as brew_dose, 9 the duration in ms, 29 the taste notes and 33
        // the video URI. Text values carry their own single quotes; a null video gives the text
        // 'null'.
        String[] literals = {
                String.valueOf(timestamp), "'" + date + "'", "0", "3", "18.5", "0", "40.0", "93.0", "0",
                String.valueOf(durationMs), "'-'", "1", "'-'", "1", "1", "10", "0", "0.0",
                "3", "3", "3", "3", "3", "3", "3", "'2,2,2,2,2'", "'2,2,2,2,2'", "'2,2,2,2,2'",
                "'0,0,0,0,0'", "'Filmed at the bar'", "'-'", "'-,-,-,-,-,-,-,-,-,-'", "'-|-|-|-'",
                "'" + video + "'"};
        ContentValues values = new ContentValues();
        // Literals and column names pair by position, so the array must keep the order of COLUMNS,
        // and a literal past the last column would index out of bounds.
        for (int i = 0; i < literals.length; i++) {
            values.put(LogsDatabase.COLUMNS[i], literals[i]);
        }
        return values;
    }

    /** A video that the companion app recorded. */
    private static Uri video() throws IOException {
        // A real file on disk, because the provider is expected to copy its bytes into the app's
        // Captures folder.
        File video = File.createTempFile("capture", ".mp4");
        // Only the exact bytes matter: the copy is compared with this file byte for byte.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        return Uri.fromFile(video);
    }

    @Test
    public void takesShotsFromTheCompanionApp() throws IOException {
        MainActivity main = AppHost.start().get();
        // The timestamp is also the log id and part of the capture file's name, so the checks
        // below derive both from it.
        long timestamp = System.currentTimeMillis() - 1000;
        Uri video = video();

        Uri inserted = resolver().insert(LOGS, companionShot(timestamp, 27000, video));
        // Gives the app time to list the shot and copy its video before the checks.
        AppHost.idle(1000);

        assertEquals(LOGS + "/id/" + timestamp, inserted.toString());
        // History shows the shot at once, and its video is kept with the app's captures.
        RecyclerView logs = main.findViewById(R.id.rv_logs);
        assertEquals(1, logs.getAdapter().getItemCount());
        // The copy is named VLOG_ plus the timestamp, under Captures in the app's external files
        // directory.
        File capture = new File(main.getExternalFilesDir(null), "Captures/VLOG_" + timestamp + ".mp4");
        assertArrayEquals(Files.readAllBytes(new File(video.getPath()).toPath()),
                Files.readAllBytes(capture.toPath()));

        // The same argument serves the query, update and delete, so each touches only this shot's
        // row.
        String[] where = {String.valueOf(timestamp)};
        try (Cursor cursor = resolver().query(LOGS, new String[] {"brew_dose", "taste_notes"},
                "log_id = ?", where, null)) {
            assertTrue(cursor.moveToFirst());
            // A delta of 0: the dose must come back exactly as the 18.5 literal.
            assertEquals(18.5, cursor.getDouble(0), 0);
            assertEquals("Filmed at the bar", cursor.getString(1));
        }

        ContentValues notes = new ContentValues();
        notes.put("taste_notes", "Sweet, a little sour");
        // update returns the number of changed rows; 1 shows the selection matched exactly this
        // shot.
        assertEquals(1, resolver().update(LOGS, notes, "log_id = ?", where));
        // Slot 29 of the stored log is the taste notes, the same slot companionShot filled.
        assertEquals("Sweet, a little sour", new LogsDatabase(main).getLog(timestamp)[29]);

        assertEquals(1, resolver().delete(LOGS, "log_id = ?", where));
        assertNull(new LogsDatabase(main).getLog(timestamp));
    }

    @Test
    public void takesAShotWithoutAVideo() {
        MainActivity main = AppHost.start().get();
        long timestamp = System.currentTimeMillis() - 1000;
        ContentValues shot = companionShot(timestamp, 27000, null);
        // Removes the video key outright rather than sending a null URI, so the provider must take
        // a shot that has no such column.
        shot.remove(LogsDatabase.COLUMNS[33]);

        Uri inserted = resolver().insert(LOGS, shot);
        AppHost.idle(1000);

        assertEquals(LOGS + "/id/" + timestamp, inserted.toString());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rv_logs)).getAdapter().getItemCount());
    }

    @Test
    public void refusesAShotShorterThanTenSeconds() throws IOException {
        MainActivity main = AppHost.start().get();
        long timestamp = System.currentTimeMillis() - 1000;

        // 27000 ms is accepted elsewhere; 9999 ms is one millisecond short of ten seconds, so
        // insert returns null.
        assertNull(resolver().insert(LOGS, companionShot(timestamp, 9999, video())));

        // A refused shot leaves neither a row nor a copy of its video.
        assertNull(new LogsDatabase(main).getLog(timestamp));
        assertTrue(!new File(main.getExternalFilesDir(null), "Captures/VLOG_" + timestamp + ".mp4").exists());
    }

    @Test
    public void servesTheCatalogues() {
        AppHost.start();
        // Each catalogue's authority is this prefix plus its provider name.
        String base = "content://se.jalnobex.espressolog.android.provider.";

        // The argument "2" is bound against coffee_active; exactly one coffee, id 1, must match in
        // the starting catalogue.
        try (Cursor coffee = resolver().query(Uri.parse(base + "CoffeeDatabaseContent"),
                new String[] {"coffee_id", "coffee_name", "coffee_active"}, "coffee_active = ?",
                new String[] {"2"}, null)) {
            assertEquals(1, coffee.getCount());
            coffee.moveToFirst();
            assertEquals(1, coffee.getInt(0));
        }
        try (Cursor grinders = resolver().query(Uri.parse(base + "GrindersDatabaseContent"),
                GrindersDatabase.COLUMNS, null, null, null)) {
            // The provider must return as many rows as the grinder database gives for all rows,
            // and more than none so the match means something.
            assertEquals(new GrindersDatabase(RuntimeEnvironment.getApplication())
                    .getGrinders("SELECT * FROM grinders;").size(), grinders.getCount());
            assertTrue(grinders.getCount() > 0);
        }
        try (Cursor machines = resolver().query(Uri.parse(base + "MachinesDatabaseContent"),
                MachinesDatabase.COLUMNS, null, null, null)) {
            assertTrue(machines.getCount() > 0);
            // Asking for every column returns exactly that many columns.
            assertEquals(MachinesDatabase.COLUMNS.length, machines.getColumnCount());
        }

        // Read only: what another app tries to write is not stored.
        ContentValues coffee = new ContentValues();
        coffee.put("coffee_id", 9000);
        coffee.put("coffee_name", "Written from outside");
        // insert returns null, and reading coffee 9000 back still gives "-" as its name, not the
        // text that was written.
        assertNull(resolver().insert(Uri.parse(base + "CoffeeDatabaseContent"), coffee));
        assertEquals("-", new CoffeeDatabase(RuntimeEnvironment.getApplication())
                .getCoffee(9000)[CoffeeDatabase.COFFEE_NAME]);
    }
}
