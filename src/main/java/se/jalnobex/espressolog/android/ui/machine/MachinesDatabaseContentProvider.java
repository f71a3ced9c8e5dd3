/*
 * Exposes the machines table through a content provider that only answers queries. onCreate builds
 * a MachinesDatabase, whose constructor copies the bundled template database when no local file
 * exists yet. query runs a strict SQLiteQueryBuilder over that table, allowing only the column
 * names in MachinesDatabase.COLUMNS. getType, insert, update and delete change nothing and return
 * null or 0.
 */
package se.jalnobex.espressolog.android.ui.machine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class MachinesDatabaseContentProvider extends ContentProvider {

	private static final String TAG = MachinesDatabaseContentProvider.class.getSimpleName();

	MachinesDatabase mMachinesDatabase;

	@Override
	public boolean onCreate() {

		mMachinesDatabase = new MachinesDatabase(getContext());
		
		return true;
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
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		
		SQLiteDatabase mDB = mMachinesDatabase.getReadableDatabase();
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		queryBuilder.setTables(MachinesDatabase.TABLE);
		queryBuilder.setStrict(true);
		// With strict mode on, a projection naming a column missing from this map makes the query
		// throw instead of passing the name through.
		queryBuilder.setProjectionMap(getProjectionMap());
			   
		cursor = queryBuilder.query(mDB, projection, selection, selectionArgs, null, null, sortOrder);
		
		// Lets the returned cursor be notified when a change is reported for the given uri.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	/**
	 * Maps each column name to itself, so every column in COLUMNS is allowed and none is renamed.
	 */
	private HashMap<String, String> getProjectionMap() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		
		for ( String column : MachinesDatabase.COLUMNS )
			hashMap.put( column, column );
		
		return hashMap;
		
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
