/*
 * Serves read-only queries on the coffee table to other components through Android's
 * ContentProvider interface, using the CoffeeDatabase helper it creates in onCreate. Queries go
 * through a strict SQLiteQueryBuilder whose projection map allows only the names in
 * CoffeeDatabase.COLUMNS. The delete, insert and update methods change nothing and return 0 or
 * null.
 */
package se.jalnobex.espressolog.android.ui.beans;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

/**
 * Content provider for the coffee database.
 */
public class CoffeeDatabaseContentProvider extends ContentProvider {

    private static final String TAG = CoffeeDatabaseContentProvider.class.getSimpleName();

    CoffeeDatabase mCoffeeDatabase;

    @Override
    public boolean onCreate() {
        mCoffeeDatabase = new CoffeeDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteDatabase db = mCoffeeDatabase.getReadableDatabase();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(CoffeeDatabase.TABLE);

        // In strict mode the builder rejects projections that are not in the projection map.
        builder.setStrict(true);

        // Set the projection map of the requested columns.
        // This will restrict columns that can be requested.
        builder.setProjectionMap(getProjectionMap());

        Cursor cursor = builder.query(
                db, projection, selection, selectionArgs,
                null, null, sortOrder);

        // Make sure that potential listeners are getting notified.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Projection map used to select columns from the database.
     */
    private HashMap<String, String> getProjectionMap() {
        // Identity map of every COLUMNS name, rebuilt on each query.
        HashMap<String, String> hashMap = new HashMap<String, String>();

        for (String column : CoffeeDatabase.COLUMNS) {
            hashMap.put(column, column);
        }

        return hashMap;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
