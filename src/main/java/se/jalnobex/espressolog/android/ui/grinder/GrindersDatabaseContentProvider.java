/*
 * Exposes the grinders table to other components for reading through a ContentProvider, using the
 * same database file that GrindersDatabase manages. query limits access to the grinders table and
 * to the names listed in GrindersDatabase.COLUMNS. getType, insert, delete and update do nothing
 * and return null or 0.
 */
package se.jalnobex.espressolog.android.ui.grinder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class GrindersDatabaseContentProvider extends ContentProvider {

    private static final String TAG = "GrindersDatabaseContentProvider";

    GrindersDatabase mGrindersDatabase;

    @Override
    public boolean onCreate() {

        // The constructor copies the bundled database from assets if none exists yet, so queries
        // work even before any activity has opened the database.
        mGrindersDatabase = new GrindersDatabase(getContext());

        return true;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteDatabase db = mGrindersDatabase.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(GrindersDatabase.TABLE);
        // With the identity projection map set, a requested column outside COLUMNS makes the
        // builder throw, and strict mode adds further checks on the query.
        queryBuilder.setStrict(true);
        queryBuilder.setProjectionMap(getProjectionMap());

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request uri so that observers of that uri can be told when its
        // data changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;

    }

    /**
     * Maps each column name to itself. It is rebuilt on every query, and a null projection then
     * selects all 14 columns.
     */
    private HashMap<String, String> getProjectionMap() {

        HashMap<String, String> map = new HashMap<>();
        for(String col : GrindersDatabase.COLUMNS) {
            map.put(col, col);
        }

        return map;

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
