package se.jalnobex.espressolog.android.ui.grinder;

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
 * Uses a prebuilt SQLite file shipped in assets as "Grinders.sql", copied into the app's database
 * directory on first use. onCreate therefore creates no tables. Rows travel as Object[] indexed by
 * the GRINDER_* constants.
 */
public class GrindersDatabase extends SQLiteOpenHelper {

    private final static String TAG = "GrindersDatabase";

    public static final int PRIVATE_ITEM_START_NUMBER = 8000;

    public static final String DATABASE = "Grinders.sql";
    public static final String TABLE = "grinders";

    // Grinders database
    public static final int GRINDER_ID = 0;
    public static final int GRINDER_TYPE = 1;
    public static final int GRINDER_MANUFACTURER = 2;
    public static final int GRINDER_MODEL = 3;
    public static final int GRINDER_MACRO_MAX = 4;
    public static final int GRINDER_MACRO_TYPE = 5;
    public static final int GRINDER_MICRO_MAX = 6;
    public static final int GRINDER_MICRO_TYPE = 7;
    public static final int GRINDER_BURR_TYPE = 8;
    public static final int GRINDER_BURR_SIZE = 9;
    public static final int GRINDER_SPECS = 10;
    public static final int GRINDER_NOTES = 11;
    public static final int GRINDER_LINK = 12;
    public static final int GRINDER_FAVORITE = 13;

    // Query sorting
    public static final int SORT_ORDER_ASC = 0;
    public static final int SORT_ORDER_DESC = 1;
    public static final String SORT_ORDER_KEYWORD_ASC = "ASC";
    public static final String SORT_ORDER_KEYWORD_DESC = "DESC";

    public static final int GRINDER_SORT_COLUMN_TYPE = 0;
    public static final int GRINDER_SORT_COLUMN_MANUFACTURER = 1;
    public static final String GRINDER_SORT_COLUMN_FIELD_TYPE = "grinder_type";
    public static final String GRINDER_SORT_COLUMN_FIELD_MANUFACTURER = "grinder_manufacturer";
    public static final String[] GRINDER_SORT_COLUMNS = { GRINDER_SORT_COLUMN_FIELD_TYPE,
            GRINDER_SORT_COLUMN_FIELD_MANUFACTURER };
    public static final String[] GRINDER_SORT_COLUMN_LABELS = { "Type", "Manufacturer" };

    // Default values for new grinder
    public static final String GENERIC_GRINDER_NAME = "Generic Grinder";
    /**
     * Holds one entry per column (14). Its length sets the size of getGrinder results and the
     * number of columns updateGrinder writes. Specs holds four comma fields.
     */
    private static final Object[] GRINDER_TEMPLATE =
            { 0, 0, "-", "-", 100, 0, 9, 0, 0, 40, "0,0,0,0", "-", "-", 0 };

    // String to hold database path in the phone system
    String mDatabasePath;

    Context mContext;

    // Columns in grinders table
    public static final String[] COLUMNS = {
            "grinder_id", "grinder_type", "grinder_manufacturer", "grinder_model",
            "grinder_macro_max", "grinder_macro_type", "grinder_micro_max", "grinder_micro_type",
            "grinder_burr_type", "grinder_burr_size", "grinder_specs", "grinder_notes",
            "grinder_link", "grinder_favorite" };

    /**
     * Create or open database.
     * @param context
     */
    public GrindersDatabase(Context context) {

        // Raising the version runs onUpgrade on existing database files.
        super(context, DATABASE, null, 1);
        this.mContext = context;

        // catch (Exception) does not stop the Error thrown when copying fails, so that Error still
        // leaves the constructor.
        try {
            this.createDatabase();
        } catch (Exception ignored) { }

    }

    /**
     * Check if the database exists or not.
     * @return database exists or not
     */
    private boolean checkDatabase() {

        // This resolves the same file SQLiteOpenHelper opens for DATABASE. It also sets
        // mDatabasePath, which copyDatabase writes to, so this check must run before any copy.
        File dbFile = mContext.getDatabasePath(DATABASE);
        mDatabasePath = dbFile.getAbsolutePath().toString();
        return dbFile.exists();

    }

    /**
     * Creates database by copying a template database if it doesn't exist.
     * @throws IOException
     */
    public void createDatabase() throws IOException {

        boolean dbExist = checkDatabase();

        if (!dbExist) {

            // Opening once makes SQLiteOpenHelper create the databases directory and an empty
            // file. The copy below then overwrites that file.
            getReadableDatabase().close();

            try {

                copyDatabase();

            } catch (IOException e) {

                throw new Error("Error copying database.");
            }
        }

    }

    /**
     * Copies the database from assets to database path.
     * @throws IOException
     */
    private void copyDatabase() throws IOException {

        Log.i(TAG, "Copying database template: " + DATABASE);
        //Open input stream from the template
        InputStream input = mContext.getAssets().open(DATABASE);
        // Open output stream to newly created database
        OutputStream output = new FileOutputStream(mDatabasePath);

        //Transfer file from the input stream to the output stream
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 only at end of stream. Zero-length reads are skipped.
        while ((length = input.read(buffer)) != -1) {
            if (length > 0) {
                output.write(buffer, 0, length);
            }
        }

        //Close the streams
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

        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);

    }

    /**
     * Get row with specific id from a table
     * @param table
     * @param id
     * @return The row specified by id
     */
    public Cursor getRowWithId(String table, int id) {

        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery( "SELECT * FROM " + table + " WHERE grinder_id = " + id, null );

    }


    /**
     * Get number of rows for the specified table
     * @param table
     * @return number of rows
     */
    public int numberOfRows(String table) {

        SQLiteDatabase db = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, table);

    }

    /**
     * Runs one statement in its own transaction and closes the database. It posts no event, so
     * open lists are not refreshed.
     */
    public void executeSQL(String SQL) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        Log.v(TAG, "SQL = " + SQL);
        try {
            db.execSQL(SQL);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Get favorite status for specified grinder id.
     * @param grinderId
     * @return true if grinder is a favorite
     */
    public boolean isFavorite(Integer grinderId) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT " + COLUMNS[GRINDER_FAVORITE] + " FROM " + TABLE
                + " WHERE " + COLUMNS[GRINDER_ID] + " = ?", new String[] { Integer.toString(grinderId) });
        // grinderId must exist. On no match, moveToFirst is false and getInt throws.
        res.moveToFirst();
        boolean favorite = res.getInt(0) != 0;
        res.close();
        db.close();

        return favorite;

    }

    /**
     * Set favorite status to boolean for specified grinder id.
     * @param grinderId
     * @param favorite true or false
     * @return true if database transaction is successful
     */
    public boolean setFavorite(int grinderId, boolean favorite) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        String favoriteValue = favorite ? "1" : "0";
        String SQL = "UPDATE " + GrindersDatabase.TABLE + " SET "
                + COLUMNS[GRINDER_FAVORITE]
                + " = '" + favoriteValue + "' WHERE " + COLUMNS[GRINDER_ID] + " = " + grinderId + ";";

        Log.v(TAG, "SQL = " + SQL);
        db.execSQL(SQL);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Notify any subscribers
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                new Object[]{ 2, 2, grinderId }));

        return true;

    }

    /**
     * Executes specified SQL query.
     * @param SQL query to execute
     * @return list of all returned grinders for query
     */
    public List<Object[]> getGrinders(String SQL) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery(SQL, null );
        res.moveToFirst();
        List<Object[]> array_list = new ArrayList<>();

        while(res.isAfterLast() == false) {
            int columns = res.getColumnCount();
            Object[] data = new Object[columns];
            for (int i = 0; i < columns; i++) {
                data[i] = res.getString(i);
            }
            array_list.add(data);
            res.moveToNext();
        }
        res.close();
        db.close();
        return array_list;

    }

    /**
     * Grinder id 1 serves as the default and as the fallback for unknown ids.
     */
    public Object[] getDefaultGrinder() {

        int GRINDER_ID = 1;

        return getGrinder(GRINDER_ID);

    }

    /**
     * Get specified grinder from database.
     * @param id
     * @return grinder
     */
    public Object[] getGrinder(Integer id) {

        // Only the first 14 columns of each match are read. If several rows match, the last one
        // wins. An unknown id leaves grinder[0] null and falls back to grinder 1. If grinder 1
        // itself is missing, the array of nulls is returned.
        Object[] grinder = new Object[GRINDER_TEMPLATE.length];

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("SELECT * FROM " + TABLE + " WHERE "
                + COLUMNS[GRINDER_ID] + " = " + id, null);
        res.moveToFirst();

        while(!res.isAfterLast()) {
            for (int i = 0; i < grinder.length; i++) {
                grinder[i] = res.getString(i);
            }
            res.moveToNext();
        }
        res.close();
        db.close();

        if (grinder[0] == null && !Integer.valueOf(1).equals(id)) {
            grinder = getDefaultGrinder();
        }

        return grinder;

    }

    /**
     * Save grinder to database.
     * @param grinder
     * @return true if database transaction is successful
     */
    public boolean saveGrinder(Object[] grinder) {

        // grinder must hold all 14 values in COLUMNS order. Each value is written as a quoted
        // literal with its single quotes removed, so "O'Neil" is stored as "ONeil".
        int n = grinder.length;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO " + TABLE + " VALUES (");
        for (int i = 0; i < n; i++) {
            if (i != 0) sb.append(", ");
            sb.append("\'" + grinder[i].toString().replace("'","") + "\'");
        }
        sb.append(");");
        Log.i(TAG,"SQL = " + sb.toString());
        try {
            db.execSQL(sb.toString());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

        // Get grinder id
        int grinderId = ((Number) grinder[0]).intValue();

        // Notify any subscribers
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                new Object[]{ 2, 1, grinderId }));

        return true;

    }

    /**
     * Update grinder in database.
     * @param id
     * @param grinder
     * @return true if database transaction is successful
     */
    public boolean updateGrinder(Integer id, Object[] grinder) {

        SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        // grinder_id is written too, so grinder[0] can change the row's id. All values are stored
        // as strings.
        for (int i = 0; i < GRINDER_TEMPLATE.length; i++) {
            values.put(COLUMNS[i], grinder[i].toString());
        }
        // Update grinder in database
        db.update(TABLE, values, " grinder_id = ? ", new String[] { Integer.toString(id) } );
        db.close();

        // Notify any subscribers
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                new Object[]{ 2, 2, id }));

        return true;

    }

    /**
     * Delete grinder in database.
     * @param id
     * @return true if database transaction is successful
     */
    public boolean deleteGrinder(Integer id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Delete the grinder in database
        db.delete(TABLE, " grinder_id = ? ", new String[] { Integer.toString(id) } );
        db.close();

        // Notify any subscribers
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                new Object[]{ 2, 3, id }));

        return true;

    }

    /**
     * Get the highest value of a column in a table.
     * @param column column name
     * @param table table name
     * @return The highest value in the column, or null if none
     */
    public Integer lastInsertedValueFromColumnInTable(String column, String table) {

        // Returns the highest value in the column, not the most recently inserted one. An empty
        // table, or a highest value below 0, returns null.
        String query = "SELECT " + column + " FROM " + table
                + " ORDER BY " + column + " DESC LIMIT 1;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        Long val = (long) -1;
        if ( cursor != null && cursor.moveToFirst()){
            val =cursor.getLong(0);
        }
        cursor.close();
        db.close();

        // Get correct type value
        return val > -1 ? val.intValue() : null;

    }

}
