/*
 * Stores and queries brew logs in a SQLite database that is copied from a bundled asset when the
 * helper is built and no database file exists yet. Most methods open the database through the
 * helper and close it again before returning. The integer constants are positions both into
 * COLUMNS and into SELECT * cursors, so a log row travels as a 34-element array in table column
 * order, mostly read back as strings. setUUID, setRecipe, saveLog, updateLog and deleteLog post an
 * OnDatabaseEvent on the default EventBus once their change is made. exportRecipes renders every
 * recipe log, joined with coffee and grinder rows from their own databases, into an HTML page
 * under the app's external files directory.
 */
package se.jalnobex.espressolog.android.ui.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableString;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;

public class LogsDatabase extends SQLiteOpenHelper {

    private static final String TAG = LogsDatabase.class.getSimpleName();

    public static final String DATABASE = "Logs.sql";
    public static final String TABLE = "logs";

    /**
     * Needed by every method that reaches assets, sibling databases, files or the content
     * resolver; exportRecipes also casts it to Activity when asked to open the export.
     */
    Context mContext;
    /**
     * Absolute path of the database file, filled in by checkDatabase and read by copyDatabase, so
     * checkDatabase must run before any copy.
     */
    String mDatabasePath;

    private static final int VIDEO_LOG_PERMISSIONS_REQUEST_CODE = 715;

    public static final Uri CONTENT_URI = Uri.parse("content://se.jalnobex.videolog.android.provider.LogsDatabaseContent");
    /**
     * Both permissions must be held before updateLog or deleteLog touch the content provider at
     * CONTENT_URI.
     */
    private static String[] PERMISSIONS = {
            "se.jalnobex.videolog.android.permission.WRITE", "se.jalnobex.videolog.android.permission.READ" };

    /**
     * Column positions: each constant indexes COLUMNS and the matching cursor column of a SELECT
     * *, so they must follow the table's column order from 0 to 33.
     */
    public final static int LOG_ID = 0;
    public final static int LOG_DATE = 1;
    public final static int LOG_TYPE = 2;
    public final static int BREW_METHOD = 3;
    public final static int BREW_DOSE = 4;
    public final static int BREW_WATER_WEIGHT = 5;
    public final static int BREW_YIELD = 6;
    public final static int BREW_TEMPERATURE = 7;
    public final static int BREW_PRE_INFUSION_TIME = 8;
    public final static int BREW_EXTRACTION_TIME = 9;
    public final static int BREW_PRESSURE_PROFILE = 10;
    public final static int COFFEE_ID = 11;
    public final static int COFFEE_ROAST_DATE = 12;
    public final static int COFFEE_DRINK_TYPE = 13;
    public final static int GRINDER_ID = 14;
    public final static int GRINDER_MACRO = 15;
    public final static int GRINDER_MICRO = 16;
    public final static int GRINDER_TIMER = 17;
    public final static int TASTE_OVERALL = 18;
    public final static int TASTE_AROMA = 19;
    public final static int TASTE_FLAVOUR = 20;
    public final static int TASTE_AFTERTASTE = 21;
    public final static int TASTE_ACIDITY = 22;
    public final static int TASTE_BODY = 23;
    public final static int TASTE_BALANCE = 24;
    public final static int TASTE_SWEETNESS = 25;
    public final static int TASTE_UNIFORMITY = 26;
    public final static int TASTE_CLEAN_CUP = 27;
    public final static int TASTE_DEFECTS = 28;
    public final static int TASTE_NOTES = 29;
    public final static int TASTE_TAGS = 30;
    public final static int SENSOR_VALUES = 31;
    public final static int SENSOR_DATA = 32;
    public final static int LOG_UUID = 33;

    /**
     * Thirty-four names in table order; updateLog writes exactly these, and the array readers size
     * their buffers to match.
     */
    public static final String[] COLUMNS = {
        "log_id", "log_date", "log_type", "brew_method", "brew_dose", "brew_water_weight",
        "brew_yield", "brew_temperature", "brew_pre_infusion_time", "brew_extraction_time",
        "brew_pressure_profile", "coffee_id", "coffee_roast_date", "coffee_drink_type", "grinder_id",
        "grinder_macro", "grinder_micro", "grinder_timer", "taste_overall", "taste_aroma",
        "taste_flavour", "taste_aftertaste", "taste_acidity", "taste_body", "taste_balance",
        "taste_sweetness", "taste_uniformity", "taste_clean_cup", "taste_defects", "taste_notes", "taste_tags",
        "sensor_values", "sensor_data", "uuid" };

    /**
     * Passing version 1 to the helper means onUpgrade only runs if that number is raised.
     */
    public LogsDatabase(Context context) {
        super(context, DATABASE, null, 1);

        this.mContext = context;
        // Only Exception is caught here; the Error thrown by createDatabase on a failed copy is
        // not an Exception, so it still leaves the constructor.
        try {
            this.createDatabase();
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Records the path as a side effect, so later copies write to the file the helper opens.
     */
    private boolean checkDatabase() {
        final File database = mContext.getDatabasePath(DATABASE);
        mDatabasePath = database.getAbsolutePath().toString();
        return database.exists();
    }

    /**
     * Copies the asset template only on first use; an existing database file is left untouched.
     */
    public void createDatabase() throws IOException {
        if(!checkDatabase()) {
            // Opening and closing once lets the helper create the database file and its directory,
            // so the FileOutputStream in copyDatabase can open the path; the copy then overwrites
            // that empty file.
            this.getReadableDatabase().close();
            try {
                // Copy the database.
                copyDatabase();
            } catch (IOException e) {
                // Turns the IOException into an unchecked Error, so callers cannot continue with a
                // missing template.
                throw new Error("Error copying database.");
            }
        }
    }

    /**
     * Streams the asset of the same name over mDatabasePath in 1024-byte chunks until read returns
     * -1.
     */
    private void copyDatabase() throws IOException {
        Log.i(TAG, "Copying database template: " + DATABASE);
        InputStream input = mContext.getAssets().open(DATABASE);
        OutputStream output = new FileOutputStream(mDatabasePath);

        byte[] buffer = new byte[1024];
        int bytesRead;
        while((bytesRead = input.read(buffer)) != -1) {
            // A read of zero bytes writes nothing and the loop simply reads again.
            if (bytesRead > 0) {
                output.write(buffer, 0, bytesRead);
            }
        }

        output.flush();
        output.close();
        input.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema comes from the asset template copied in createDatabase().
        Log.i(TAG, "Database: " + db.getPath());
    }

    /**
     * Drops the logs table and then calls onCreate, which only logs the database path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * The caller owns the returned cursor and must close it; the filter is always on log_id
     * whatever table is named.
     */
    public Cursor getRowWithId(String table, int id_) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + table + " WHERE log_id = " + id_, null);
    }

    /**
     * Returns the largest value of the column, since rows are sorted descending and only the first
     * is read; for example values 5, 9 and 7 give 9.
     */
    public Long lastInsertedValueFromColumnInTable(String column, String table) {
        Long result = null;

        String sql_ = "SELECT " + column + " FROM " + table + " ORDER BY " + column + " DESC LIMIT 1;";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql_, null);

        // The -1 sentinel covers an empty table: with no row, count stays -1 and the method
        // returns null.
        Long count = -1L;
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getLong(0); // 0 = first
        }
        cursor.close();
        db.close();

        // A top value of -1 or lower is also reported as null, because only values above the
        // sentinel are copied into the result.
        if (count > -1) {
            result = count;
        }

        return result;
    }

    /**
     * Counts every row of the named table; the result is narrowed to int.
     */
    public int numberOfRows(String table) {
        SQLiteDatabase db = this.getReadableDatabase();
        int count = (int) DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return count;
    }

    /**
     * Runs one statement inside a transaction and reports success as a boolean instead of
     * throwing.
     */
    public boolean executeSQL(String sql) {
        boolean result = true;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        Log.i(TAG, "/SQL " + sql);
        try {
            db.execSQL(sql);
            db.setTransactionSuccessful();
        }
        catch(SQLException e) {
            // The transaction is not marked successful on this path, so endTransaction rolls the
            // statement back.
            result = false;
            Log.e(TAG, "SQL_FAILED");
        }
        finally {
            db.endTransaction();
            db.close();
        }
        return result;
    }

    /**
     * COUNT always yields exactly one row, so moveToFirst succeeds and a coffee with no logs gives
     * 0.
     */
    public int getLogCountForCoffee(int coffeeId) {
        int count = 0;
        String sql = "SELECT COUNT(log_id) FROM " + TABLE
                + " WHERE coffee_id = " + coffeeId;
        Log.v(TAG, "SQL = " + sql);

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);

        cursor.close();
        db.close();

        return count;
    }

    /**
     * Returns {sum of doses, number of non-null doses} for one coffee and roast date; a caller can
     * divide the first by the second for an average dose.
     */
    public float[] getCoffeeDoseSumForRoastDate(int coffeeId, String roastDate) {
        float totalDose = 0;
        float successfulBrews = 0;
        String sql = "SELECT SUM(brew_dose), COUNT(brew_dose) FROM " + TABLE
                + " WHERE coffee_id = " + coffeeId + " AND coffee_roast_date = ?";
        Log.v(TAG, "SQL = " + sql);

        SQLiteDatabase db = this.getReadableDatabase();

        // The roast date is bound as a parameter, so its text needs no escaping.
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(roastDate) });
        if (cursor != null && cursor.moveToFirst()) {
            totalDose = cursor.getFloat(0);
            successfulBrews = cursor.getFloat(1);
        }

        cursor.close();
        db.close();

        return new float[] {totalDose, successfulBrews};
    }

    /**
     * A log counts as a recipe when log_type is 1, the value setRecipe writes; the log must exist,
     * because the first row is read without checking.
     */
    public boolean isRecipe(long logId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT log_type FROM " + TABLE + " WHERE log_id = ?",
                new String[] { Long.toString(logId) });
        cursor.moveToFirst();
        boolean recipe = (cursor.getInt(0) == 1);
        cursor.close();
        db.close();
        return recipe;
    }

    /**
     * The uuid is bound through String.valueOf, so a null uuid is stored as the text "null".
     */
    public boolean setUUID(long logId_, String uuid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        String sql = "UPDATE " + TABLE + " SET uuid = ? WHERE log_id = " + logId_ + ";";
        Log.v(TAG, "SQL = " + sql);
        db.execSQL(sql, new Object[] { String.valueOf(uuid) });

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Posts the same first value as saveLog and deleteLog, with 2 as the second value, as
        // updateLog and setRecipe do.
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
                3,
                2,
                logId_}));
        return true;
    }

    public boolean setRecipe(long logId_, boolean recipe) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        // log_type is written as '1' or '0', the values isRecipe and exportRecipes test against.
        String sql = "UPDATE " + TABLE + " SET log_type = '" + (recipe ? "1" : "0") + "' WHERE log_id = " + logId_ + ";";
        Log.v(TAG, "SQL = " + sql);
        db.execSQL(sql);

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // Create recipe file.
        exportRecipes(false);

        // Notify UI.
        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
                3,
                2,
                logId_ }));

        return true;
    }

    /**
     * Builds one HTML page of all recipe logs and saves it over Exports/coffee_recipes.html;
     * viewAfterExport then opens it, which needs mContext to be an Activity.
     */
    public void exportRecipes(boolean viewAfterExport) {
        CoffeeDatabase coffeeDatabase = new CoffeeDatabase(mContext);
        GrindersDatabase grindersDatabase = new GrindersDatabase(mContext);
        boolean presso, capsule;
        int id, saturation;

        String sql = "SELECT * FROM " + TABLE + " WHERE log_type = '1';";
        Log.v(TAG, "SQL = " + sql);
        // getLogs(sql) already drops rows whose log_id is not above 0, so only real recipe logs
        // are rendered.
        List<Object[]> recipes = getLogs(sql);

        String style = IOHelper.readAsset(mContext, "recipe-style.css");
        // The app icon is inlined as a base64 PNG data URI, so the page has no external image
        // file.
        String icon = StringHelper.base64EncodeImage(mContext, R.drawable.icon_72x72_2x, Bitmap.CompressFormat.PNG);

        StringBuilder summary = new StringBuilder();
        summary.append("<!DOCTYPE html>");
        summary.append("<html>");
        summary.append("<title>");
        summary.append(String.format("Espresso Log - %s", "Recipes"));
        summary.append("</title>");
        summary.append("<head>");
        summary.append("   <meta charset=\"utf-8\">");
        summary.append("   <meta name=\"viewport\" content=\"width=device-width, initial-scale=0.8, " +
                "maximum-scale=1.0, user-scalable=1\">");
        summary.append("   <style>");
        summary.append(style);
        summary.append("   </style>");
        summary.append("</head>");
        summary.append("<body>");
        summary.append("<table class=\"header-table\">");
        summary.append("<tr>");
        summary.append(String.format("<td class=\"logo\" onclick=\"window.location='%s';\"><img src=\"data:image/png;base64,%s\" width=\"76\" height=\"76\"></td>",
                "https://play.google.com/store/apps/details?id=se.jalnobex.espressolog.android", icon));
        summary.append(String.format("<td class=\"title\">Espresso Log<br><span class=\"subtitle\">%s</td>",
                "Recipes"));
        summary.append("</tr>");
        summary.append("</table>");
        summary.append("<table class=\"settings-table\">");

        String title, subtitle = "", url, dateString, profile;
        String extractionTime, brewRatio;
        String grinderMacro, grinderMicro;
        long time;
        int duration, grinderId, grinderType;
        float grinds, dose, yield, analysisRatio;
        Object[] coffee, log, grinder;
        Date date;
        // Creation dates show the full month name, the day and the four-digit year.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM d', 'yyyy");
        for (int i = 0; i < recipes.size(); i++) {
            log = recipes.get(i);
            // log_id is used as the creation time in milliseconds, converted to a Date below for
            // the Created cell.
            time = Long.parseLong(log[LOG_ID].toString());
            duration = Integer.parseInt(log[BREW_EXTRACTION_TIME].toString());
            id = Integer.parseInt(log[COFFEE_ID].toString());
            // Coffee fields are read by position from the row CoffeeDatabase returns: 1 is the
            // title, 6 the subtitle, 12 the link and 15 the value that picks the layout.
            coffee = coffeeDatabase.getCoffee(id);
            title = coffee[1].toString();
            url = coffee[12].toString();
            saturation = (int) Float.parseFloat(coffee[5].toString());
            grinds = Float.parseFloat(coffee[15].toString());
            // This flag selects the layout: for example a coffee value of 200 takes the pour-over
            // analysis, an "x:1" ratio and one merged duration cell, while 150 or less takes the
            // brew analysis, a percentage and two cells.
            presso = (grinds > 150);
            subtitle = coffee[6].toString();
            dose = Float.parseFloat(log[BREW_DOSE].toString());
            yield = Float.parseFloat(log[BREW_YIELD].toString());
            profile = log[SENSOR_DATA].toString();
            capsule = profile.equals("-|-|-|-");
            int logType = Integer.parseInt(log[LOG_TYPE].toString());
            grinderId = Integer.parseInt(log[GRINDER_ID].toString());
            grinder = grindersDatabase.getGrinder(grinderId);
            date = CalendarHelper.dateFromJavaTimestamp(time);
            dateString = formatter.format(date);
            String roastDate = log[COFFEE_ROAST_DATE].toString();
            String coffeeAge = BaristaHelper.getShortCoffeeAge(roastDate, time, " ");
            BaristaHelper.getAnalysisItem(log[SENSOR_VALUES].toString(), 7);
            Object[] analysis;

            // Get the brew profile and the shot duration.
            if (presso) {
                analysis = BaristaHelper.getPourOverAnalysis(mContext, profile,true);
            }
            else {
                analysis = BaristaHelper.getBrewAnalysis(mContext, profile, true, false);
            }
            // The analysis value at index 6 is shown only when it is at least 1; for example 27.6
            // prints "28 s", while 0.4 or a null analysis prints "-".
            if (analysis != null && (analysisRatio = Float.parseFloat(analysis[6].toString())) >= 1) {
                extractionTime = String.format("%.0f s", analysisRatio);
            }
            else {
                extractionTime = "-";
            }
            brewRatio = BaristaHelper.getBrewRecipe(dose, yield, profile, presso ? 1 : 0, false);

            summary.append("<tr>");
            summary.append(String.format("<td colspan=\"11\" class=\"row-left title\"><a class=\"title-link\" href=\"%s\">%s</a><br><span class=\"subtitle\">%s</span></td>",
                    url, title, subtitle));
            summary.append("</tr>");
            summary.append("<tr>");
            summary.append(String.format("<td colspan=\"2\" class=\"row-left header\">%s</td>",
                    "Created"));
            summary.append(String.format("<td colspan=\"2\" class=\"row-left header\">%s</td>",
                    "Grinder"));
            summary.append(String.format("<td class=\"row-center header\">%s</td>",
                    "Macro"));
            summary.append(String.format("<td class=\"row-center header\">%s</td>",
                    "Micro"));
            summary.append(String.format("<td class=\"row-center header\">%s</td>",
                    "Recipe"));
            summary.append(String.format("<td class=\"row-center header\">%s</td>",
                    "Dose"));
            summary.append(String.format("<td class=\"row-center header\">%s</td>",
                    "Yield"));
            summary.append(String.format("<td colspan=\"2\" class=\"row-center header\">%s</td>",
                    "Extraction"));
            summary.append("</tr>");
            grinderMacro = log[GRINDER_MACRO].toString();
            grinderMicro = log[GRINDER_MICRO].toString();
            // Grinder fields come by position from GrindersDatabase: 3 is the name shown and 7 the
            // type that decides how micro is printed.
            grinderType = Integer.parseInt(grinder[7].toString());
            summary.append("<tr>");
            summary.append(String.format("<td colspan=\"2\" class=\"row-left\">%s</td>", dateString));
            summary.append(String.format("<td colspan=\"2\" class=\"row-left\">%s</td>", grinder[3].toString()));
            summary.append(String.format("<td class=\"row-center\">%s</td>", grinderMacro));
            // Grinder type 1 shows the micro setting as a letter.
            if (grinderType == 1) {
                // The stored micro value is used as an index into ALPHABET_LETTERS, so "2" prints
                // ALPHABET_LETTERS[2]; it must be a whole number within that array.
                summary.append(String.format("<td class=\"row-center\">%s</td>", ApplicationTypes.ALPHABET_LETTERS[Integer.parseInt(grinderMicro)]));
            }
            else {
                summary.append(String.format("<td class=\"row-center\">%s</td>", grinderMicro));
            }
            if (presso) {
                summary.append(String.format("<td class=\"row-center\">%s:1</td>", brewRatio));
            }
            else {
                summary.append(String.format("<td class=\"row-center\">%s%%</td>", brewRatio));
            }
            summary.append(String.format("<td class=\"row-center\">%.1f g</td>", dose));
            summary.append(String.format("<td class=\"row-center\">%.1f g</td>", yield));
            if (presso) {
                summary.append(String.format("<td colspan=\"2\" class=\"row-center\">%s</td>", CalendarHelper.secondsToBrewDuration(duration)));
            }
            else {
                summary.append(String.format("<td class=\"row-center\">%s</td>", extractionTime));
                // The stored extraction time is divided by 1000 for display, so 28000 prints "28
                // s".
                summary.append(String.format("<td class=\"row-center\">%.0f s</td>", duration / 1000f));
            }
            summary.append("</tr>");
        }
        // An empty recipe list still yields a valid page, with a single info row in place of
        // entries.
        if (recipes.size() == 0) {
            summary.append("<tr>");
            summary.append("<td class=\"info\">No recipes found</td>");
            summary.append("</tr>");
        }

        summary.append("</table>");

        // The footer stamps the export time, so each rebuild shows when it ran.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d', 'yyyy' - 'hh:mm");
        summary.append(String.format("<div class=\"footer\">Last update: %s</div>",
                dateFormat.format(new Date())));
        summary.append("</body>");
        summary.append("</html>");

        // getExternalFilesDir(null) is app-specific external storage; saveDataToTextFile receives
        // false as its last argument.
        String filePath = mContext.getExternalFilesDir(null).getAbsolutePath()
                + "/Exports/coffee_recipes.html";
        IOHelper.saveDataToTextFile(filePath, summary.toString(), false);

        // View the exported recipes.
        if (viewAfterExport) {
            // The authority is built from the package name plus ".provider.File" and must match
            // the FileProvider declared for the app.
            String fileProviderAuthority = mContext.getApplicationContext().getPackageName()
                    + ".provider.File";

            Log.i(TAG, "/AUTHORITY " + fileProviderAuthority);
            IOHelper.openFile((Activity) mContext, filePath, fileProviderAuthority, false);
        }
    }

    /**
     * Turns cursor rows into LogData items for the history list; the SQL must select every column
     * in table order because fields are read by the column constants.
     */
    public ArrayList<LogData> getLogs(String sql, int limit) {
        int id, type, category, contentType, interfaceType, drinkType;
        long time;
        Object[] coffee;

        CoffeeDatabase cdb = new CoffeeDatabase(mContext);
        LogData ni;
        ArrayList<LogData> array = new ArrayList<>();
        boolean recipe, hasSensorData;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        int count = 0;
        Integer categories;
        String coffeeRoastDate, dateString, subtitle, title, sensorData, brewRatio;
        Date date;
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM d - HH:mm");

        // limit counts rows scanned, not items returned: a row with log_id 0 or below is skipped
        // but still uses up one slot of the limit.
        while(!c.isAfterLast() && count < limit) {
            time						= c.getLong(LOG_ID);
            int seconds = c.getInt(LogsDatabase.BREW_EXTRACTION_TIME);

            id 							= c.getInt(COFFEE_ID);
            coffee						= cdb.getCoffee(id);
            title = coffee[1].toString();
            float dose = c.getFloat(BREW_DOSE);
            float yield = c.getFloat(BREW_YIELD);
            sensorData = c.getString(LogsDatabase.SENSOR_DATA);
            // The sensor text "-|-|-|-" marks a log with no recorded sensor data.
            hasSensorData = !sensorData.equals("-|-|-|-");
            recipe = c.getInt(LOG_TYPE) == 1;
            drinkType = c.getInt(COFFEE_DRINK_TYPE);

            // METADATA
            interfaceType = -1;
            // These metadata fields are fixed placeholders (-1, 0 and null) for every item built
            // here.
            type 						= -1;
            category 					= -1;
            contentType 				= 0;
            categories 					= null;

            if (time > 0) {
                // DATE AND TIME
                date = CalendarHelper.dateFromJavaTimestamp(time);
                dateString = formatter.format(date);

                // SUBTITLE
                coffeeRoastDate = c.getString(LogsDatabase.COFFEE_ROAST_DATE);
                brewRatio = BaristaHelper.getBrewRecipe(dose, yield, sensorData, 0,
                        true);
                String coffeeAge = BaristaHelper.getCoffeeAge(coffeeRoastDate, time);
                // The extraction time is shown in whole seconds, so 28000 becomes "28 s", and it
                // leads a subtitle like "28 s • ratio • age".
                String measurements = String.format("%.0f s", seconds / 1000F);

                if (title.equals("-")) {
                    title = "Unknown beans";
                }

                subtitle = measurements + " \u2022 " + brewRatio + " \u2022 "
                        + coffeeAge;

                // RADAR
                Integer[] PROT = new Integer[11];
                PROT[1] = c.getInt(LogsDatabase.TASTE_AROMA);
                PROT[2] = c.getInt(LogsDatabase.TASTE_FLAVOUR);
                PROT[3] = c.getInt(LogsDatabase.TASTE_AFTERTASTE);
                PROT[4] = c.getInt(LogsDatabase.TASTE_ACIDITY);
                PROT[5] = c.getInt(LogsDatabase.TASTE_BODY);
                PROT[6] = c.getInt(LogsDatabase.TASTE_BALANCE);
                ArrayList<RadarHolder> radarItems = new ArrayList<RadarHolder>() {{
                    add(new RadarHolder("Aroma", PROT[1]));
                    add(new RadarHolder("Flavour", PROT[2]));
                    add(new RadarHolder("Aftertaste", PROT[3]));
                    add(new RadarHolder("Acidity", PROT[4]));
                    add(new RadarHolder("Body", PROT[5]));
                    add(new RadarHolder("Balance", PROT[6]));
                }};

                // ENTITIY
                ni = new LogData(time, type, category, contentType, interfaceType,
                        new SpannableString(title), dateString, subtitle,
                        radarItems, null,
                        hasSensorData,
                        id, recipe,
                        drinkType);

                // PUSH TO ARRAY
                array.add(ni);
            }

            c.moveToNext();
            count++;
        }
        c.close();
        db.close();

        return array;
    }

    /**
     * Returns every row of any query as an array of strings, one element per selected column, with
     * no filtering.
     */
    public List<Object[]> getResultSet(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        List<Object[]> resultSet = new ArrayList<Object[]>();
        while(!c.isAfterLast()) {
            int i, length = c.getColumnCount();
            Object[] outputBuffer = new Object[length];

            for(i = 0; i < length; i++) {
                outputBuffer[i] = c.getString(i);
            }
            resultSet.add(outputBuffer);
            c.moveToNext();
        }
        c.close();
        db.close();
        return resultSet;
    }

    /**
     * Like getResultSet but keeps only rows whose first column, read as log_id, is above 0; the
     * SQL must therefore put log_id first.
     */
    public List<Object[]> getLogs(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        long id = 0;

        List<Object[]> resultSet = new ArrayList<Object[]>();
        while(!c.isAfterLast()) {
            int i, length = c.getColumnCount();
            Object[] outputBuffer = new Object[length];

            for(i = 0; i < length; i++) {
                // The id is read fresh for every row because column 0 is visited first in the
                // loop, so no value carries over from the row before.
                if(i == LOG_ID) {
                    id = c.getLong(i);
                }
                outputBuffer[i] = c.getString(i);
            }

            // Just add valid logs.
            if (id > 0) {
                resultSet.add(outputBuffer);
            }
            c.moveToNext();
        }
        c.close();
        db.close();
        return resultSet;
    }

    // Returns the latest distinct roast dates logged for a coffee, or null when there are none.
    public List<String> getRoastDatesForCoffee(Integer coffeeId, Integer limit) {
        String coffeeIdString = Integer.toString(coffeeId);
        // The limit is passed as a bound string; SQLite applies it as the row count after sorting
        // descending on the stored roast date text.
        String limitString = Integer.toString(limit);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT DISTINCT coffee_roast_date FROM " + LogsDatabase.TABLE
                + " WHERE " + LogsDatabase.COLUMNS[LogsDatabase.COFFEE_ID] + " = ?"
                + " ORDER BY " + LogsDatabase.COLUMNS[LogsDatabase.COFFEE_ROAST_DATE] + " DESC LIMIT ?",
                new String[] { coffeeIdString, limitString });
        c.moveToFirst();

        int count = c.getCount();
        if (count == 0) {
            c.close();
            db.close();
            return null;
        }

        List<String> resultSet = new ArrayList<>();
        while(!c.isAfterLast()) {
            resultSet.add(c.getString(0));
            c.moveToNext();
        }
        c.close();
        db.close();

        return resultSet;
    }

    // Returns grinder id, macro, micro and timer of the latest log for the coffee,
    // or defaults when there is none.
    public Object[] getLastGrinderSettingForCoffee(Integer coffeeId) {
        // Defaults in order grinder id, macro, micro, timer: grinder "1" with all settings "0",
        // returned unchanged when the coffee has no logs.
        Object[] resultSet = new Object[] {"1",
                "0",
                "0",
                "0" };
        String coffeeIdString = Integer.toString(coffeeId);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_ID]
                        + ", " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_MACRO]
                        + ", " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_MICRO]
                        + ", " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_TIMER]
                        + " FROM " + LogsDatabase.TABLE
                        + " WHERE " + LogsDatabase.COLUMNS[LogsDatabase.COFFEE_ID] + " = ?"
                        + " ORDER BY " + LogsDatabase.COLUMNS[LogsDatabase.LOG_ID] + " DESC LIMIT 1",
                new String[] { coffeeIdString });
        c.moveToFirst();

        int count = c.getCount();
        if (count == 0) {
            c.close();
            db.close();
            return resultSet;
        }

        // With LIMIT 1 the loop runs at most once and overwrites all four defaults from the newest
        // log, the one with the highest log_id.
        while(!c.isAfterLast()) {
            int i;
            for(i = 0; i < resultSet.length; i++) {
                resultSet[i] = c.getString(i);
            }
            c.moveToNext();
        }
        c.close();
        db.close();

        return resultSet;
    }

    // Returns macro, micro and timer of the latest log for the grinder and coffee,
    // or defaults when there is none.
    public Object[] getLastGrinderSettingForCoffee(Integer grinderId, Integer coffeeId) {
        Object[] resultSet = new Object[] {
                "0",
                "0",
                "0" };
        String coffeeIdString = Integer.toString(coffeeId);
        String grinderIdString = Integer.toString(grinderId);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_MACRO]
                        + ", " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_MICRO]
                        + ", " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_TIMER]
                        + " FROM " + LogsDatabase.TABLE
                        + " WHERE " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_ID] + " = ?"
                        + " AND " + LogsDatabase.COLUMNS[LogsDatabase.COFFEE_ID] + " = ?"
                        + " ORDER BY " + LogsDatabase.COLUMNS[LogsDatabase.LOG_ID] + " DESC LIMIT 1",
                new String[] { grinderIdString, coffeeIdString });
        c.moveToFirst();

        int count = c.getCount();
        if (count == 0) {
            c.close();
            db.close();
            return resultSet;
        }

        while(!c.isAfterLast()) {
            int i;
            for(i = 0; i < resultSet.length; i++) {
                resultSet[i] = c.getString(i);
            }
            c.moveToNext();
        }
        c.close();
        db.close();

        return resultSet;
    }

    /**
     * Returns the newest log of the coffee as 34 strings in column order, or null when the coffee
     * has none.
     */
    public Object[] getLastLogForCoffee(int coffeeId) {
        Object[] resultSet = new Object[34];
        String coffeeIdString = Long.toString(coffeeId);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + LogsDatabase.TABLE
                        + " WHERE " + LogsDatabase.COLUMNS[LogsDatabase.COFFEE_ID] + " = ?"
                        + " ORDER BY " + LogsDatabase.COLUMNS[LogsDatabase.LOG_ID] + " DESC LIMIT 1",
                new String[] { coffeeIdString });
        c.moveToFirst();

        int count = c.getCount();
        if (count == 0) {
            c.close();
            db.close();
            return null;
        }

        while(!c.isAfterLast()) {
            int i;
            for(i = 0; i < resultSet.length; i++) {
                resultSet[i] = c.getString(i);
            }
            c.moveToNext();
        }
        c.close();
        db.close();
        return resultSet;
    }

    // Returns the last log entry for listed coffee, grinder
    // and log type.
    public Object[] getLastLogForCoffeeWithGrinder(Integer coffeeId,
                                                              Integer grinderId,
                                                              Integer recipe) {
        // Unlike getLastLogForCoffee, no match returns this array with all 34 entries null rather
        // than null itself.
        Object[] resultSet = new Object[34];
        String coffeeIdString = Integer.toString(coffeeId);
        String grinderIdString = Integer.toString(grinderId);
        // The log type is matched exactly, so 1 finds recipes and 0 finds plain logs.
        String recipeString = Integer.toString(recipe);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + LogsDatabase.TABLE
                + " WHERE " + LogsDatabase.COLUMNS[LogsDatabase.COFFEE_ID] + " = ?"
                + " AND " + LogsDatabase.COLUMNS[LogsDatabase.GRINDER_ID] + " = ?"
                + " AND " + LogsDatabase.COLUMNS[LogsDatabase.LOG_TYPE] + " = ?"
                + " ORDER BY " + LogsDatabase.COLUMNS[LogsDatabase.LOG_ID] + " DESC LIMIT 1",
                new String[] { coffeeIdString, grinderIdString, recipeString });
        c.moveToFirst();

        while(!c.isAfterLast()) {
            int i;
            for(i = 0; i < resultSet.length; i++) {
                resultSet[i] = c.getString(i);
            }
            c.moveToNext();
        }
        c.close();
        db.close();
        return resultSet;
    }

    /**
     * Returns the log's 34 columns as strings, or null when no row has that id.
     */
    public Object[] getLog(Long id) {
        Object[] resultSet = new Object[34];
        String idString = Long.toString(id);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + LogsDatabase.TABLE
                + " WHERE " + COLUMNS[LOG_ID] + " = " + idString, null);
        c.moveToFirst();

        int count = c.getCount();
        if (count == 0) {
            c.close();
            db.close();
            return null;
        }

        while(!c.isAfterLast()) {
            int i;
            for(i = 0; i < resultSet.length; i++) {
                resultSet[i] = c.getString(i);
            }
            c.moveToNext();
        }
        c.close();
        db.close();
        return resultSet;
    }

    /**
     * Inserts one row positionally, so the buffer must hold one value per table column in order;
     * every element is quoted and must not be null, since toString is called on each.
     */
    public boolean saveLog(Object[] dataBuffer) {
        boolean success;
        int i, length = dataBuffer.length;
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append(LogsDatabase.TABLE);
        sql.append(" VALUES (");
        for (i = 0; i < length; i++) {
            if (i != 0) {
                sql.append(", ");
            }
            sql.append("'");
            // Single quotes are stripped rather than escaped, so a value such as Joe's is stored
            // as Joes.
            sql.append(dataBuffer[i].toString().replace("'", ""));
            sql.append("'");
        }
        sql.append(");");
        Log.i(TAG, "SQL = " + sql.toString());
        try {
            db.execSQL(sql.toString());
            db.setTransactionSuccessful();
            success = true;
        }
        catch(SQLException e) {
            success = false;
            Log.e(TAG, "SQL_FAILED");
        }
        finally {
            db.endTransaction();
            db.close();
        }

        // The event goes out only after a committed insert, carrying the log id parsed from the
        // first element.
        if (success) {
            long id = Long.parseLong(dataBuffer[LOG_ID].toString());
            EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
                    3, 1, id}));
        }

        return success;
    }

    /**
     * Always writes the first 34 entries, so dataBuffer needs at least 34 values; a null is written
     * as NULL. Always returns true, whatever db.update reports.
     */
    public boolean updateLog(Long id, Object[] dataBuffer) {
        String idString = Long.toString(id);
        ContentValues values = new ContentValues();
        int i, length = 34;

        for (i = 0; i < length; i++) {
            values.put(COLUMNS[i], dataBuffer[i] == null ? null : dataBuffer[i].toString());
        }
        // The update result is not checked; the event below is posted whether or not a row matched
        // the id.
        SQLiteDatabase db = this.getWritableDatabase();
        db.update(TABLE, values, COLUMNS[LOG_ID] + "=?", new String[] { idString });
        db.close();

        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] {
                3, 2, id}));

        // Only logs whose uuid column names an .mp4 are mirrored to the content provider, and only
        // while both permissions are held.
        if (dataBuffer[LOG_UUID] != null && dataBuffer[LOG_UUID].toString().contains(".mp4")) {
            if (IOHelper.checkPermissions(mContext, PERMISSIONS)) {
                try {
                    mContext.getContentResolver().update(CONTENT_URI, values,
                            COLUMNS[LOG_ID] + "=?",
                            new String[] { idString });
                }
                catch (IllegalArgumentException ex) {
                    // Ignore.
                }
            }
        }
        return true;
    }

    /**
     * Removes the row, notifies, then deletes the matching capture VLOG_<id>.mp4 under Captures if
     * present; it reports true whatever happened.
     */
    public boolean deleteLog(Long id) {
        String idString = Long.toString(id);

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, COLUMNS[LOG_ID] + "=?", new String[] { idString });
        db.close();

        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                new Object[] { 3,
                        3, id }));

        // Delete video file.
        String captureDir = mContext.getExternalFilesDir(null).getAbsolutePath()
                + "/Captures/";
        File root = new File(captureDir);
        String filepath = root.getPath() + "/" + String.format("VLOG_%s.mp4", idString);
        File file = new File(filepath);
        Log.v(TAG, "/SOURCE " + file.getPath());

        if (file.exists()) {
            file.delete();

            // The provider row is deleted only when a local capture file existed, and an
            // IllegalArgumentException from the provider is ignored.
            if (IOHelper.checkPermissions(mContext, PERMISSIONS)) {
                try {
                    mContext.getContentResolver().delete(CONTENT_URI,
                            COLUMNS[LOG_ID] + "=?",
                            new String[] { idString });
                }
                catch (IllegalArgumentException ex) { /* ignore */ }
            }
        }

        return true;
    }

    /**
     * Removes rows whose log_id is 0, the rows both getLogs methods already leave out, and always
     * reports true.
     */
    public boolean cleanDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, COLUMNS[LOG_ID] + "=?", new String[] { "0" });
        db.close();

        return true;
    }

}
