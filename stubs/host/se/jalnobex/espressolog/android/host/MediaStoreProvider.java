/*
 * Stand-in for the device's media store (the system's "media" provider, which the gallery reads
 * and writes), which Robolectric does not run. It plays the system's part beside the app: rows of
 * values with a file each, under content://media/<volume>/images/media/<id>.
 */
package se.jalnobex.espressolog.android.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each inserted image as a row of values and a file of its own; opening a row's URI opens
 * its file in the mode asked for. Register it with Robolectric.setupContentProvider(
 * MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {

    private final Map<Long, ContentValues> mRows = new HashMap<>();
    private File mDirectory;
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        try {
            mDirectory = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        mRows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (!mRows.containsKey(id)) {
            throw new FileNotFoundException("no image " + uri);
        }
        return ParcelFileDescriptor.open(new File(mDirectory, id + ".jpg"),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        new File(mDirectory, id + ".jpg").delete();
        return mRows.remove(id) != null ? 1 : 0;
    }

    /** The row of one image URI, with the columns asked for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** The MIME type that the row was stored with (the mime_type column), or null. */
    @Override
    public String getType(Uri uri) {
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }
}
