/*
 * Keeps the app's SQLite database of coffee beans. On first construction it copies a prebuilt
 * database from the app assets over the file SQLiteOpenHelper creates, then offers reads, counts
 * and writes on the coffee table. A coffee row is carried as an Object[] whose positions follow
 * COLUMNS, with the COFFEE_* constants as indexes and TEMPLATE as the default row. Most methods
 * open the database, run one statement and close it again. Each write method posts an
 * ApplicationEvent.OnDatabaseEvent on the default EventBus after its write completes.
 */
package se.jalnobex.espressolog.android.ui.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;

public class CoffeeDatabase extends SQLiteOpenHelper {
    private static final String TAG = CoffeeDatabase.class.getSimpleName();
    public static final String DATABASE = "Coffee.sql";
    
    /**
     * Used to resolve the database path and to open the asset template.
     */
    Context mContext;
    /**
     * Absolute path of the database file; it is set only as a side effect of checkDatabase, and
     * copyDatabase writes to it.
     */
    String mDatabasePath;
    
    /*
     * Coffee
     */
    public static final String TABLE = "coffee";
    
    /**
     * Sort direction codes, kept in the same order as the ASC/DESC keyword constants below.
     */
    public static final int SORT_ORDER_ASC = 0;
    public static final int SORT_ORDER_DESC = 1;
    public static final String SORT_ORDER_KEYWORD_ASC = "ASC";
    public static final String SORT_ORDER_KEYWORD_DESC = "DESC";
    
    /**
     * Coffee ids below this value count as static coffees in getCountStaticCoffees; id 7999 is
     * counted, 8000 is not.
     */
    public static final int PRIVATE_ITEM_START_NUMBER = 8000;

    public static final String UNKNOWN_COFFEE_NAME = "Unknown beans";
    public static final String UNKNOWN_PRODUCER_NAME = "Unknown producer";
    
    /*
     * Field names
     */
    public static final String BEAN_SORT_COLUMN_FIELD_NAME = "coffee_name";
    public static final String BEAN_SORT_COLUMN_FIELD_PRODUCER = "coffee_producer";
    public static final String BEAN_SORT_COLUMN_FIELD_ROAST_DATE = "coffee_roast_date";
    public static final String BEAN_SORT_COLUMN_FIELD_ROAST_TYPE = "coffee_roast_type";
    public static final String BEAN_SORT_COLUMN_FIELD_PROCESS = "coffee_process";
    public static final String BEAN_SORT_COLUMN_FIELD_SCORE = "coffee_score";
    public static final String BEAN_SORT_COLUMN_FIELD_VARIETY = "coffee_variety";
    public static final String BEAN_SORT_COLUMN_FIELD_ORIGIN = "coffee_origin";
    
    /*
     * Columns
     */
    public static final String[] BEAN_SORT_COLUMNS = new String[] {
        BEAN_SORT_COLUMN_FIELD_NAME,
        BEAN_SORT_COLUMN_FIELD_PRODUCER,
        BEAN_SORT_COLUMN_FIELD_ROAST_DATE,
        BEAN_SORT_COLUMN_FIELD_ROAST_TYPE,
        BEAN_SORT_COLUMN_FIELD_PROCESS,
        BEAN_SORT_COLUMN_FIELD_SCORE,
        BEAN_SORT_COLUMN_FIELD_VARIETY,
        BEAN_SORT_COLUMN_FIELD_ORIGIN,
    };
    
    /**
     * Parallel to BEAN_SORT_COLUMNS: the same index gives a column and its label, e.g. 2 gives
     * "coffee_roast_date" and "Roast Date".
     */
    public static final String[] BEAN_SORT_COLUMN_LABELS = new String[] {
        "Name",
        "Producer",
        "Roast Date",
        "Roast Type",
        "Process",
        "Score",
        "Variety",
        "Origin"
    };
    
    /**
     * Indexes into both BEAN_SORT_COLUMNS and BEAN_SORT_COLUMN_LABELS.
     */
    public static final int BEAN_SORT_COLUMN_NAME = 0;
    public static final int BEAN_SORT_COLUMN_PRODUCER = 1;
    public static final int BEAN_SORT_COLUMN_ROAST_DATE = 2;
    public static final int BEAN_SORT_COLUMN_ROAST_TYPE = 3;
    public static final int BEAN_SORT_COLUMN_PROCESS = 4;
    public static final int BEAN_SORT_COLUMN_SCORE = 5;
    public static final int BEAN_SORT_COLUMN_VARIETY = 6;
    public static final int BEAN_SORT_COLUMN_ORIGIN = 7;
    
    
    /*
     * Column/field indexes for the sql-table "coffee".
     */
    public static final int COFFEE_ID = 0;
    /**
     * Positions match COLUMNS and TEMPLATE entry by entry, so coffee[COFFEE_NAME] is the
     * "coffee_name" value.
     */
    public static final int COFFEE_NAME = 1;
    public static final int COFFEE_ORIGIN = 2;
    public static final int COFFEE_VARIETY = 3;
    public static final int COFFEE_ROAST_TYPE = 4;
    public static final int COFFEE_BLEND_RATIO = 5;
    public static final int COFFEE_PRODUCER = 6;
    public static final int COFFEE_PROCESS = 7;
    public static final int COFFEE_CUPPING_PROTOCOL = 8;
    public static final int COFFEE_SCORE = 9;
    public static final int COFFEE_ROAST_DATE = 10;
    public static final int COFFEE_NOTES = 11;
    public static final int COFFEE_LINK = 12;
    public static final int BREW_DOSE = 13;
    public static final int BREW_WATER_WEIGHT = 14;
    public static final int BREW_YIELD = 15;
    public static final int BREW_TEMPERATURE = 16;
    public static final int BREW_PRE_INFUSION_TIME = 17;
    public static final int BREW_EXTRACTION_TIME = 18;
    public static final int BREW_PRESSURE_PROFILE = 19;
    public static final int COFFEE_EDITED = 20;
    public static final int COFFEE_FAVORITE = 21;
    public static final int COFFEE_ACTIVE = 22;

    public static final int SORT_BEAN_CELLAR = 0;
    public static final int SORT_BEAN_ARCHIVE = 1;
    
    
    /**
     * Default coffee row, returned by getCoffee when no row has the requested id. Unlike rows read
     * from the database, which hold only Strings, it mixes Integers, Doubles, Strings and a Date.
     */
    public static final Object[] TEMPLATE = new Object[] {
        1,          // coffee_id
        "-",        // coffee_name
        "0",        // coffee_origin
        "0",        // coffee_variety
        "5",        // coffee_roast_type
        "0",        // coffee_blend_ratio
        "-",        // coffee_producer
        "0",        // coffee_process
        "3,3,3,3,3,3,3",  // coffee_cupping_protocol
        "0",  // coffee_score
        "-",        // coffee_roast_date
        "-",        // coffee_notes
        "-",        // coffee_link
        18.0,       // brew_dose
        0,    // brew_water_weight
        36.0,       // brew_yield
        93.0,       // brew_temperature
        0,    // brew_pre_infusion_time
        25,    // brew_extraction_time
        "-",        // brew_pressure_profile      
        new Date(), // coffee_edited
        0,  // coffee_favorite
        1    // coffee_active
    };

    /**
     * Column names in table order; saveCoffee, updateCoffee and getCoffee all depend on array
     * positions following this order.
     */
    public static final String[] COLUMNS = new String[] {
        "coffee_id",
        "coffee_name",
        "coffee_origin",
        "coffee_variety",
        "coffee_roast_type",
        "coffee_blend_ratio",
        "coffee_producer",
        "coffee_process",
        "coffee_cupping_protocol",
        "coffee_score",
        "coffee_roast_date",
        "coffee_notes",
        "coffee_link",
        "brew_dose",
        "brew_water_weight",
        "brew_yield",
        "brew_temperature",
        "brew_pre_infusion_time",
        "brew_extraction_time",
        "brew_pressure_profile",
        "coffee_edited",
        "coffee_favorite",
        "coffee_active"
    };
    
    public CoffeeDatabase(Context context) {
        // Schema version 1; SQLiteOpenHelper calls onUpgrade only when the stored version is
        // lower.
        super(context, DATABASE, null, 1);

        mContext = context;

        // Copy the template database if it does not exist yet.
        try {
            // Only Exception subclasses are caught here; the Error thrown by createDatabase when
            // the asset copy fails still reaches the caller.
            createDatabase(); 
        } catch (Exception e) {
            
        }
    }

    /**
     * Check if database exists.
     * @return true if the database exists.
     */
    private boolean checkDatabase() {
        // getDatabasePath resolves the app's private database location without creating the file.
        File database = mContext.getDatabasePath(DATABASE);
        mDatabasePath = database.getAbsolutePath().toString();
        return database.exists();
    }

    /**
     * Creates a new empty database and overwrite system generated database.
     */
    public void createDatabase() throws IOException {
        // Must run first, because it also sets mDatabasePath, which copyDatabase needs.
        boolean dbExist = checkDatabase();

        if (!dbExist) {
            // Opening and closing lets SQLiteOpenHelper create the file and its directory, so the
            // copy below has a place to write and then replaces that empty database.
            this.getReadableDatabase().close();
            try {
                copyDatabase();
            } catch (IOException e) {
                throw new Error("Error copying database.");
            }
        }
    }

    /**
     * Copies template database to internal database.
     */
    private void copyDatabase() throws IOException {
        Log.i(TAG, "Copying database template: " + DATABASE);

        // Streams the asset byte for byte, 1024 bytes at a time, into the database file, replacing
        // what was there.
        InputStream input = mContext.getAssets().open(DATABASE);
        OutputStream output = new FileOutputStream(mDatabasePath);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            if (length > 0) {
                output.write(buffer, 0, length);
            }
        }
        output.flush();
        output.close();
        input.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Database: " + db.getPath());
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops only the coffee table and recreates nothing, because onCreate only logs.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
    
    /**
     * Cursor for a database row with specific id.
     * @param table Database table name (see CoffeeDatabase.TABLE)
     * @param id Database id.
     * @return Cursor for the database row with the specified id number.
     */
    public Cursor getRowWithId(String table, int id) {
        // The id is concatenated into the SQL. The returned cursor is left open for the caller to
        // close, and the database stays open here.
        String sql = "SELECT * FROM " + table + " WHERE coffee_id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        
        return cursor;
    }

    /**
     * Returns the last inserted value in a given table and column.
     */
    public Integer lastInsertedValueFromColumnInTable(String column, String table) {
        // Returns the largest value in the column, not the most recently inserted one; with coffee
        // ids 1 to 8003 it returns 8003.
        String sql = "SELECT " + column + " FROM " + table
                + " ORDER BY " + column + " DESC"
                + " LIMIT 1;";
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        Long value = -1L;
        
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(0);
            }
        }
        
        cursor.close();
        db.close();

        // Gives null when the table is empty or the largest value is -1 or below.
        if (value > -1L)
            return value.intValue();
        else
            return null;
    }

    /**
     * Gets the count of static coffees (non editable), i.e. those with an id
     * below PRIVATE_ITEM_START_NUMBER.
     */
    public int getCountStaticCoffees() {
        String sql = "SELECT COUNT(coffee_id) FROM " + TABLE
                + " WHERE coffee_id < " + PRIVATE_ITEM_START_NUMBER + ";";

        Log.v(TAG, "SQL = " + sql);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }
    
    /**
     * first is the count with coffee_active = 1 (cellar), second the count with 0 (archive). Rows
     * holding any other value are in neither count.
     */
    public Pair<Integer, Integer> getCountCoffees() {
        int countCellar = getCountCoffeesWithStatus(1);
        int countArchive = getCountCoffeesWithStatus(0);
        
        Log.v(TAG, "/COFFEES /CELLAR " + countCellar + " /ARCHIVED " + countArchive);
        Pair<Integer, Integer> pair = new Pair<Integer, Integer>(countCellar, countArchive);
        return pair;
    }

    public int getCountCoffeesWithStatus(int status) {
        String sql = "SELECT COUNT(coffee_id) FROM " + TABLE
                + " WHERE coffee_active = " + status + ";";
        
        Log.v(TAG, "SQL = " + sql);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    /**
     * Returns the number of rows in the given table.
     */
    public int numberOfRows(String table) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The database is not closed after this count.
        int numOfRows = (int) DatabaseUtils.queryNumEntries(db, table);
        return numOfRows;
    }

    /**
     * Execute a SQL statement.
     */
    public void executeSQL(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        // If execSQL throws, endTransaction runs without setTransactionSuccessful, so the
        // statement is rolled back. The exception then propagates, and no event is posted.
        db.beginTransaction();
        Log.v(TAG, "SQL = " + sql);
        try {
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        // Inform interested parties.
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
            1,
            5,
            -1
        }));
    }

    public int getBlendRatio(Integer coffee_id) {

        String sql = "SELECT coffee_blend_ratio FROM " + CoffeeDatabase.TABLE
                + " WHERE coffee_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        // If no row has the id, moveToFirst fails and the getInt below throws.
        Cursor res = db.rawQuery(sql, new String[] { Integer.toString(coffee_id)});
        res.moveToFirst();

        int blend_ratio = res.getInt(0);

        res.close();
        db.close();

        return blend_ratio;
    }

    /**
     * Get favourite status.
     * 
     * @param coffee_id
     *            The id of the bean/coffee
     * @return Returns true for favourite and false for not favourite.
     */
    public boolean isFavorite(Integer coffee_id) {
        String sql = "SELECT coffee_favorite FROM " + CoffeeDatabase.TABLE
                + " WHERE coffee_id = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery(sql, new String[] { Integer.toString(coffee_id) });
        res.moveToFirst();

        // Any nonzero value counts as favourite; setFavorite stores the text '1' or '0', which
        // SQLite converts for getInt.
        boolean fav = res.getInt(0) != 0;

        res.close();
        db.close();
        
        return fav;
    }

    /**
     * Set favourite true/false
     * 
     * @param coffee_id
     *            The id of the bean/coffee
     * @param favorite
     *            The favorite status: true / false
     * @return Always true.
     */
    public boolean setFavorite(int coffee_id, boolean favorite) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        // Sets a single column on the matching row; if no row has the id, nothing changes and true
        // is still returned.
        String sql = "UPDATE " + CoffeeDatabase.TABLE
                + " SET coffee_favorite = '"
                + (favorite ? "1" : "0") + "'"
                + " WHERE coffee_id = " + coffee_id
                + ";";

        Log.v(TAG, "SQL = " + sql);
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Inform interested parties.
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
            1,
            2,
            coffee_id
        }));

        return true;
    }

    /**
     * Gets a list of coffees that matches a query.
     */
    public List<Object[]> getCoffees(String sql) {
        // Runs the caller's SQL as given, with no bound arguments.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        
        cursor.moveToFirst();
        List<Object []> coffees = new ArrayList<Object []>();
        // On an empty result isAfterLast is already true, so the list comes back empty.
        while (!cursor.isAfterLast()) {
            // Each array is as long as the query's column count, and every value is read as a
            // String, numbers included.
            int n = cursor.getColumnCount();
            Object [] coffee = new Object[n];
            for (int i=0; i<coffee.length; i++) {
                coffee[i] = cursor.getString(i);
            }
            coffees.add(coffee);
            cursor.moveToNext();
        }
        
        cursor.close();
        db.close();
        
        return coffees;
    }
    
    /**
     * Gets an array of Objects with distinct values for a coffee.
     */
    public Object[] getCoffee(Integer coffeeId) {
        Object[] coffee = new Object[COLUMNS.length];

        String sql =
                "SELECT * FROM " + CoffeeDatabase.TABLE + " WHERE coffee_id = ?";
        
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor =
                db.rawQuery(sql, new String[] { Integer.toString(coffeeId) });

        if (cursor == null) {
            // The shared TEMPLATE array itself is returned, not a copy.
            coffee = TEMPLATE;
        } else {
            // Move through all rows.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Requires the table to have at least COLUMNS.length columns. If several rows
                    // matched, the last one would overwrite the earlier ones.
                    for (int i = 0; i < COLUMNS.length; i++) {
                        coffee[i] = cursor.getString(i);
                    }
                    cursor.moveToNext();
                }
            } else {
                // Coffee not found, return the template-object.
                coffee = TEMPLATE;
            }
            cursor.close();
        }

        db.close();

        return coffee;
    }

    /**
     * Inserts the array positionally, so it must list every table column in COLUMNS order. Returns
     * true whenever no exception is thrown.
     */
    public boolean saveCoffee(Object[] coffee) {
        final int length = coffee.length;

        // Write the new coffee.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        StringBuilder sql = new StringBuilder();
        Object[] bindArgs = new Object[length];
        sql.append("INSERT INTO " + CoffeeDatabase.TABLE + " VALUES (");
        // Builds one placeholder per element; a three-element array would give "VALUES (?, ?,
        // ?);". Each value is bound as its toString(), so a null element throws here.
        for (int i = 0; i < length; i++) {
            if (i != 0) {
                sql.append(", ");
            }
            sql.append("?");
            bindArgs[i] = coffee[i].toString();
        }
        sql.append(");");

        Log.i(TAG, "SQL = " + sql.toString());
        
        try {
            // A constraint failure, such as a duplicate coffee_id, throws from execSQL after
            // endTransaction has rolled back and the database is closed.
            db.execSQL(sql.toString(), bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        
        // Inform interested parties.
        int coffeeId = Integer.parseInt(coffee[COFFEE_ID].toString());
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
            1,
            1,
            coffeeId
        }));

        return true;
    }
    
    /**
     * Updates one coffee.
     */
    public boolean updateCoffee(Integer coffeeId, Object[] coffee) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Every column, coffee_id included, is written from the array, so coffee[COFFEE_ID] can
        // change the row's id while the WHERE clause uses coffeeId.
        for (int i = 0; i < COLUMNS.length; i++) {
            cv.put(
                    CoffeeDatabase.COLUMNS[i],
                    coffee[i].toString());
        }
        // The number of updated rows is ignored, so true is returned even when no row matched.
        db.update(
                CoffeeDatabase.TABLE,
                cv,
                " coffee_id = ? ",
                new String[] { Integer.toString(coffeeId) });
        db.close();
        
        // Inform interested parties.
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
            1,
            2,
            coffeeId
        }));

        return true;
    }

    /**
     * Delete a coffee.
     */
    public boolean deleteCoffee(Integer coffeeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The deleted-row count is ignored; true is returned even when no row had the id.
        db.delete(
                CoffeeDatabase.TABLE,
                " coffee_id = ? ",
                new String[] { Integer.toString(coffeeId) });
        db.close();

        // Inform interested parties.
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
            1,
            3,
            coffeeId
        }));

        return true;
    }
}
