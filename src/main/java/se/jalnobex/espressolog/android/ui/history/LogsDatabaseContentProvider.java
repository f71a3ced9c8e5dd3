/*
 * Exposes the logs table of LogsDatabase through ContentProvider calls. query reads with a strict
 * builder limited to LogsDatabase.COLUMNS. insert turns each incoming value from SQL-literal text
 * into a typed value, writes the row in a transaction, copies any attached video and announces the
 * new log. update writes and announces the change, and delete only writes. Announcements go to
 * EventBus on the main thread with source 3 and action 1 for insert or 2 for update.
 */
package se.jalnobex.espressolog.android.ui.history;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.StringHelper;

public class LogsDatabaseContentProvider extends ContentProvider {

    private static final String TAG = "LogsDatabaseContentProvider";

    /**
     * Created once in onCreate and shared by every call.
     */
    LogsDatabase mLogsDatabase;

    @Override
    public boolean onCreate() {
        mLogsDatabase = new LogsDatabase(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteDatabase db = mLogsDatabase.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("logs");
        // Strict mode together with the projection map accepts only the names in
        // LogsDatabase.COLUMNS as projection columns.
        qb.setStrict(true);
        qb.setProjectionMap(getProjectionMap());
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request Uri so it can be notified of changes at that Uri.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // A value under 10000 in column 9 refuses the whole insert and returns null; 0 is the
        // fallback passed to the parser.
        int duration = StringHelper.getNumericIntegerValue(values.getAsString(LogsDatabase.COLUMNS[9]), 0);
        Log.i(TAG, "/DURATION " + duration);
        if (duration < 10000) {
            return null;
        }

        ContentValues row = new ContentValues();
        // Every column of LogsDatabase.COLUMNS is written; a column absent from values gets null
        // from getAsString and so a SQL NULL.
        for (int i = 0; i < LogsDatabase.COLUMNS.length; i++) {
            String value = values.getAsString(LogsDatabase.COLUMNS[i]);
            putLiteral(row, LogsDatabase.COLUMNS[i], value);
        }
        Log.i(TAG, "VALUES = " + row);

        SQLiteDatabase db = mLogsDatabase.getWritableDatabase();
        // insertOrThrow throws on failure; endTransaction then rolls back because
        // setTransactionSuccessful was not reached, and the exception skips the copy and the event
        // below.
        db.beginTransaction();
        try {
            db.insertOrThrow("logs", null, row);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The id comes from the caller's column 0 value, not from the row id the insert produces;
        // -1 is the fallback.
        final long log_id = StringHelper.getNumericLongValue(values.getAsString(LogsDatabase.COLUMNS[0]), -1L);
        Log.v(TAG, "/ID " + log_id);

        String log_captured_video_uri = values.getAsString(LogsDatabase.COLUMNS[33]);
        if (log_captured_video_uri != null) {
            // Single quotes are stripped because values may arrive as quoted SQL literals, the
            // same form putLiteral handles.
            log_captured_video_uri = log_captured_video_uri.replace("'", "");
        }
        Log.i(TAG, "/URI " + log_captured_video_uri);
        Uri captureUri = log_captured_video_uri != null ? Uri.parse(log_captured_video_uri) : null;
        if (captureUri != null) {
            // Example: log id 42 gives the file Captures/VLOG_42.mp4 inside the app's external
            // files directory.
            String baseFilename = String.format("VLOG_%s.mp4", log_id);
            String newFilePath = getContext().getExternalFilesDir(null).getAbsolutePath() + "/Captures/";
            File newFile = new File(newFilePath);
            File destFile = new File(newFile.getPath() + "/" + baseFilename);
            Log.v(TAG, "/SOURCE " + captureUri.getPath() + " /DEST " + destFile.getPath());
            try {
                // A failed copy is swallowed, so the insert still returns its Uri.
                IOHelper.copyFile(getContext(), captureUri, destFile);
            } catch (IOException e) {
                // Ignored...
            }
        }

        // Post the database event on the main thread
        Handler handlerTimer = new Handler(Looper.getMainLooper());
        // Provider calls may run on binder threads; posting through the main looper delivers the
        // event on the main thread, where subscribers can update views.
        handlerTimer.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] { 3, 1, log_id }));
            }
        });

        // The returned Uri embeds the same caller-supplied id.
        return Uri.parse("content://se.jalnobex.espressolog.android.provider.LogsDatabaseContent/id/" + log_id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Deletes with the caller's selection as given; unlike insert and update, it posts no
        // event.
        SQLiteDatabase db = mLogsDatabase.getWritableDatabase();
        int affected = db.delete("logs", selection, selectionArgs);
        return affected;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // selectionArgs must be non-null with the row id first; it is read both for logging and as
        // the id in the event.
        Log.v(TAG, "/UPDATE " + values + ", " + selection + ", " + selectionArgs[0]);

        SQLiteDatabase db = mLogsDatabase.getWritableDatabase();
        // Values are passed through as given, without the literal conversion that insert applies.
        int affected = db.update("logs", values, selection, selectionArgs);
        Log.v(TAG, "/RES " + affected);

        final String id = selectionArgs[0];

        // Post the database event on the main thread
        Handler handlerTimer = new Handler(Looper.getMainLooper());
        handlerTimer.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] { 3, 2, id }));
            }
        });

        return affected;
    }

    /**
     * Converts one SQL-literal text into a typed value, trying NULL, a quoted string, an integer,
     * a real and finally plain text, in that order. Examples: null or "NULL" gives SQL NULL,
     * "'it''s'" gives it's, " 42 " gives 42 as a long, "3.5" gives 3.5 as a double, and "abc"
     * stays "abc".
     */
    private static void putLiteral(ContentValues row, String column, String literal) {
        if (literal == null || literal.trim().equalsIgnoreCase("NULL")) {
            row.putNull(column);
            return;
        }
        String v = literal.trim();
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
            row.put(column, v.substring(1, v.length() - 1).replace("''", "'"));
            return;
        }
        // Long is tried before Double so whole numbers stay integers; otherwise "42" would be
        // stored as 42.0.
        try {
            row.put(column, Long.parseLong(v));
            return;
        } catch (NumberFormatException e) {
            // Not an integer
        }
        try {
            row.put(column, Double.parseDouble(v));
            return;
        } catch (NumberFormatException e) {
            // Not a real number
        }
        row.put(column, v);
    }

    /**
     * Maps each column name to itself, so allowed names pass through unchanged.
     */
    private HashMap<String, String> getProjectionMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String col : LogsDatabase.COLUMNS) {
            map.put(col, col);
        }
        return map;
    }
}
