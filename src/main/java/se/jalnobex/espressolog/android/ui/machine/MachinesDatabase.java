package se.jalnobex.espressolog.android.ui.machine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;

/**
 * Helper over a machines database copied from the app assets on first use. Rows are passed as
 * Object[] whose positions follow COLUMNS and the MACHINE_* index constants.
 */
public class MachinesDatabase extends SQLiteOpenHelper {

	private static final String TAG = MachinesDatabase.class.getSimpleName();
	
	// Constants
	public static final String DATABASE = "Machines.sql";
	public static final String TABLE = "machines";
	public static final String GENERIC_MACHINE_MODEL = "Generic Machine";
	
	public static final int SORT_ORDER_ASC	= 0;
	public static final int SORT_ORDER_DESC	= 1;
	public static final String SORT_ORDER_KEYWORD_ASC	= "ASC";
	public static final String SORT_ORDER_KEYWORD_DESC	= "DESC";

	public static final int MACHINE_SORT_COLUMN_TYPE		= 0;
	public static final int MACHINE_SORT_COLUMN_MANUFACTURER	= 1;
	
	public static final String MACHINE_SORT_COLUMN_FIELD_TYPE			= "machine_type";
	public static final String MACHINE_SORT_COLUMN_FIELD_MANUFACTURER	= "machine_manufacturer";
	
	// Columns
	public static final int	MACHINE_ID				= 0; 	// Default generic values will be added for machine
	public static final int MACHINE_TYPE			= 1;	// -
	public static final int MACHINE_MANUFACTURER	= 2;	// -
	public static final int MACHINE_MODEL			= 3;	// -
	
	public static final int MACHINE_POWER				= 4;	// 10-2000 W
	public static final int MACHINE_HEATING_SYSTEM		= 5; 	// Single, Single HX, Single Saturated Brew, Dual, Dual Saturated Brew, Multi Boiler, Thermoblock 
	public static final int	MACHINE_BREW_GROUP_TYPE		= 6;	// E61, Saturated, Piston
	public static final int	MACHINE_BREW_GROUP_SIZE		= 7;	// 50mm, 58mm
	public static final int MACHINE_BOILER_CONFIG		= 8;	// None, 1, 2, 3, 4, 5 ...
	public static final int	MACHINE_BREW_BOILER_SIZE	= 9;	// 100
	public static final int	MACHINE_BREW_BOILER_MATERIAL	= 10;	// 2mm copper
	public static final int MACHINE_STEAM_BOILER_SIZE		= 11;	// 100
	public static final int	MACHINE_STEAM_BOILER_MATERIAL	= 12;	// 2mm copper
	
	public static final int	MACHINE_PUMP_TYPE		= 13;		// Rotary, Vibration
	public static final int	MACHINE_PUMP_PRESSURE	= 14;		// Default pump pressure
	public static final int	MACHINE_CONNECTIVITY	= 15;		// Type of water supply, software/firmware/brand
	public static final int MACHINE_SIZE			= 16; 		// Machine size, width/length/height
	public static final int MACHINE_NOTES			= 17; 		// Additional machine instructions or info
	public static final int MACHINE_LINK			= 18; 		// URL to machine website or instruction manual PDF, etc
	public static final int	MACHINE_FAVORITE		= 19;		// Favorite machine (0/1)
	
	/**
	 * Indexed by MACHINE_SORT_COLUMN_TYPE and MACHINE_SORT_COLUMN_MANUFACTURER.
	 * MACHINE_SORT_COLUMN_LABELS is parallel, so both arrays must keep the same order.
	 */
	public static final String[] MACHINE_SORT_COLUMNS		= new String[]{MACHINE_SORT_COLUMN_FIELD_TYPE,				MACHINE_SORT_COLUMN_FIELD_MANUFACTURER};
	public static final String[] MACHINE_SORT_COLUMN_LABELS = new String[]{"Type",								"Manufacturer"};
	
	/**
	 * Order must match both the MACHINE_* indices and the physical column order of the table.
	 * saveMachine inserts positional VALUES, and updateMachine pairs COLUMNS[j] with item[j].
	 */
	public static final String[] COLUMNS = new String[]{"machine_id",	"machine_type",		"machine_manufacturer",	"machine_model",	"machine_power", 
													    "machine_heating_system", 		"machine_brew_group_type", 
													    "machine_brew_group_size", 		"machine_boiler_config",
													    "machine_brew_boiler_size", 	"machine_brew_boiler_material",
													    "machine_steam_boiler_size", 	"machine_steam_boiler_material",
													    "machine_pump_type",			"machine_pump_pressure",
													    "machine_connectivity",			"machine_size",
													    "machine_notes",				"machine_link",
													    "machine_favorite"};
	
	// Start number for private trusted items
	public static final int PRIVATE_ITEM_START_NUMBER = 8000;

	// Fields
	String 		mDatabasePath;
	Context mContext;
	
	// Default machine template (add generic data)
	public static Object[] getTemplate(Integer id) {
		// A null id becomes 0. The 20 entries follow COLUMNS order. Power and size are stored as
		// comma-joined text.
		return new Object[]{ id!=null?id:0,
							 0,
							 "-",
							 GENERIC_MACHINE_MODEL,
							 "10,2000",  
							 0,  	
							 0,  
							 58, 	
							 1,
							 100, 	
							 2, 	
							 100, 	
							 2, 	
							 1,
							 15, 	
							 0,	
							 "300,300,300,30",		
							 "-",			
							 "-",
							 0};
	}
	
	public MachinesDatabase(Context context) {
		// Raising this version makes onUpgrade drop the machines table, which discards every
		// stored machine.
		super(context, DATABASE, null, 1);
		this.mContext = context;
		
		// The database will be created from template if it dosent already exists
		try {
			// Only Exception is caught here. A failed copy raises Error, which still propagates
			// out of the constructor.
			createDatabase();
		} catch( Exception e ) {
			
		}
	}
	
	/*
	 * Checks if the local database exists and stores its path
	 */
	private boolean checkDatabase() {

		// Sets mDatabasePath as a side effect. copyDatabase writes to it, so this must run before
		// the copy.
		File file_dir = mContext.getDatabasePath(DATABASE);
		mDatabasePath = file_dir.getAbsolutePath().toString();

        // Check if database exists yet
        if ( file_dir.exists() )
            return true;
        
        return false;
	}
	
	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void createDatabase() throws IOException{
		 
    	boolean dbExist = checkDatabase();
 
    	if(!dbExist){
    		// Opening and closing once makes the helper create the empty database file. That file
    		// is then overwritten byte for byte by the asset copy.
    		getReadableDatabase().close();
    		
    		try {
    			copyDatabase();
    		} catch (IOException e) {
        		// Wrapped as Error so the constructor's catch(Exception) does not absorb it.
        		throw new Error("Error copying database.");
        	}
    	}
	}
	
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transfering bytestream.
	 * */
	private void copyDatabase() throws IOException{
 
    	Log.i(TAG, "Copying database template: " + DATABASE);
    	
    	//Open your local db as the input stream
    	InputStream myInput = mContext.getAssets().open(DATABASE);
 
    	// Path to the just created empty db
    	String outFileName = mDatabasePath;
 
    	//Open the empty db as the output stream 
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	//transfer bytes from the inputfile to the outputfile
    	byte[] buffer = new byte[1024];
    	int length;
    	
    	// read returns -1 at end of stream, which ends the loop.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	//Close the streams
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Only logs. The tables come from the copied asset, not from DDL here.
		Log.i(TAG, "Database: " + db.getPath() );
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS machines");
		onCreate(db);
	}

	public Cursor getRowWithId(String table, int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The cursor is returned open and the caller must close it.
		Cursor data = db.rawQuery( "select * from " + table 
								 + " where machine_id = " + id, null );
        return data;
	}
	
	public int numberOfRows(String table) {
		SQLiteDatabase db = this.getReadableDatabase();
		int numRows = (int) DatabaseUtils.queryNumEntries(db, table);
		return numRows;
	}
	
	public void executeSQL(String sql) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Closing the database at the end is fine because the helper reopens it on the next get
		// call.
		db.beginTransaction();
		try {
			Log.v(TAG, "SQL = " + sql);
			db.execSQL(sql);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public boolean setFavorite(int typeId, boolean favorite) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		
		// sql
		String sql = "UPDATE machines SET machine_favorite = '";
			   // Stored as '1' or '0'. isFavorite reads it back with getInt.
			   sql+= favorite?"1":"0";
			   sql+= "' WHERE machine_id = ";
			   sql+= typeId;
			   sql+= ";";
		
		Log.v(TAG, "SQL = " + sql);
		db.execSQL(sql);
		
		db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        
        // The second value marks the kind of change in this class: 1 save, 2 update, 3 delete.
        EventBus.getDefault().post( new ApplicationEvent.OnDatabaseEvent(new Object[]{ 4, 2, typeId }) );
		
		return true;
	}
	
	/**
	 * Return the favorite state for the machine type
	 * 
	 * @param typeId
	 * @return boolean
	 */
	public boolean isFavorite(Integer typeId) {

		boolean favorite = false;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String selectQuery = "select machine_favorite from machines where machine_id = ?";
		Cursor cursor = db.rawQuery(selectQuery,  new String[]{ Integer.toString(typeId) });
			
		// A row for typeId must exist. With no row, moveToFirst is false and getInt(0) throws.
		cursor.moveToFirst();
		favorite = cursor.getInt(0)==0?false:true;
		
		cursor.close();
		db.close();
		
		return favorite;
	}
	
	/**
	 * Query machines, it is up to the caller to format the machine object ...
	 * 
	 * @param selectQuery
	 * @return
	 */
	public List<Object[]> getMachines(String selectQuery) {
		List<Object[]> machines = new ArrayList<Object[]>();

	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);

	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	            // Every column is read with getString, so numbers arrive as String and the caller
	            // parses them.
	            Object[] values = new Object[cursor.getColumnCount()];
	            for ( int i=0;i<values.length;i++ ) {
	            	values[i] = cursor.getString(i);
	            }
	            machines.add(values);
	        } while (cursor.moveToNext());
	    }

	    // close inserting data from database
	    cursor.close();
	    db.close();

	    // return machine list
	    return machines;
	}
	
	public Object[] getDefaultMachine() {
		// Row machine_id 1 is the default machine.
		return getMachine(1);
	}
	
	public Object[] getMachine(Integer id) {
		// Array holding machine variables
		Object[] machine = new Object[COLUMNS.length];
		SQLiteDatabase db = this.getReadableDatabase();

		// Select machine query
		String selectQuery = "SELECT * FROM " + TABLE + " WHERE machine_id = " + id;

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and copying the values
		cursor.moveToFirst();
		// If several rows match, the last one's values remain. If none match, machine[0] stays
		// null and the method falls back to row 1, so that row must exist.
		while (!cursor.isAfterLast()) {
			for ( int i=0;i<machine.length;i++ ) {
				machine[i] = cursor.getString(i);
			}
			cursor.moveToNext();
		}

		// close inserting data from database
		cursor.close();
		db.close();

		// return machine, or the default machine if none was found
		if ( machine[0] == null )
			return getDefaultMachine();
		
		return machine;
	}
	
	/**
	 * saveMachine
	 * @param item
	 */
	public boolean saveMachine(Object[] item) {

		// The INSERT has no column list. item.length must equal the table's column count and
		// follow its column order.
		int numberOfColumns = item.length; 
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		
		// sql
		StringBuilder sql_values = new StringBuilder();
		Object[] bindArgs = new Object[numberOfColumns];
		
		// Insert values statement
		sql_values.append("INSERT INTO " + TABLE + " VALUES (");
		
		for (int i = 0 ; i < numberOfColumns ; i++){
			if (i != 0){
				sql_values.append(", ");
			}
			sql_values.append("?");
			// Every element is bound as its toString text, so no element may be null. item[0] must
			// also be a Number, because the event below casts it.
			bindArgs[i] = item[i].toString();
		}
		sql_values.append(");");
		
		try {
			Log.i(TAG, "SQL = " + sql_values.toString());
			db.execSQL(sql_values.toString(), bindArgs);
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
        
        // Trigger a update on the ui
        Integer machineId = ((Number) item[0]).intValue();
        
        EventBus.getDefault().post( new ApplicationEvent.OnDatabaseEvent(new Object[]{ 4, 1, machineId }) );
		
		return true;
	}

	/**
	 * updateMachine, update machine db with item values
	 * @param machineId
	 * @param item
	 * @return
	 */
	public boolean updateMachine(Integer machineId, Object[] item) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		for ( int j=0;j<COLUMNS.length;j++ ) {
			// item needs at least COLUMNS.length entries. machine_id is rewritten with item[0]
			// too.
			values.put(COLUMNS[j], item[j].toString());
		}
		
		// Returns true even if no row matched machineId.
		db.update(TABLE, values, " machine_id = ? ", new String[]{ Integer.toString(machineId) } );
		db.close();
		
        // Trigger a update on the ui
        EventBus.getDefault().post( new ApplicationEvent.OnDatabaseEvent(new Object[]{ 4, 2, machineId }) );
        return true;
	}
	
	/**
	 * deleteMachine, delete machine from db
	 * @param machineId
	 * @return
	 */
	public boolean deleteMachine(Integer machineId) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns true whether or not a row was deleted.
		db.delete(TABLE, " machine_id = ? ", new String[]{ Integer.toString(machineId) } );
		db.close();
		
        // Trigger a update on the ui
        EventBus.getDefault().post( new ApplicationEvent.OnDatabaseEvent(new Object[]{ 4, 3, machineId }) );
        return true;
	}
	
	/**
	 * Return the highest value of the column in the table, or null if there is none
	 * @param Column
	 * @param Table
	 * @return
	 */
	public Integer lastInsertedValueFromColumnInTable(String Column, String Table) {

		Integer id = null;
		Cursor cursor = null;
		// Gives the largest value by sort order, not the newest insert. Example: ids 1, 5, 8001
		// give 8001. An empty table gives null, and so does a top value below 0.
		String sql = "SELECT " + Column + " FROM " + Table 
				   + " ORDER BY " + Column + " DESC LIMIT 1;";
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Request cursor
        cursor = db.rawQuery(sql, null);
            
        // Get id
        Long value = Long.valueOf(-1);
        // Stays -1 when there is no row, so the null result follows.
        if (cursor != null && cursor.moveToFirst()) {
        	value = cursor.getLong( 0 );
        }
        
        cursor.close();
        db.close();
         
        // Post value back
        if (value > -1)
        	id = value.intValue();

		return id;
	}
}
