package se.jalnobex.espressolog.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.robolectric.RuntimeEnvironment;

import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * Input for the tests, made as the app makes it: a coffee is the row that CoffeeActivity builds
 * for a new coffee and saves with CoffeeDatabase.saveCoffee (a selected one also as
 * CoffeeActivity.updateDatabase selects it), and a shot is the 34-value row that
 * TimerFragment.saveLog builds at the end of a timed shot and saves with LogsDatabase.saveLog,
 * with the values that the log screen edits (notes, TDS, recipe flag) in their stored form.
 */
public final class Brews {

    private Brews() {
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Saves a new coffee; with select, it becomes the selected coffee (coffee_active 2 and
     * pref_selected_coffee_id). A reference yield above 150 g makes it a pour-over coffee.
     */
    public static int addCoffee(String name, String producer, String roastDate, float referenceYield,
                                boolean select) {
        CoffeeDatabase coffeeDatabase = new CoffeeDatabase(context());
        int lastInsertedId = coffeeDatabase.lastInsertedValueFromColumnInTable("coffee_id", "coffee");
        int coffeeId = (lastInsertedId < 8000 ? 8000 : lastInsertedId + 1);
        if (select) {
            PreferenceHelper preferenceHelper = new PreferenceHelper(context());
            int selectedCoffeeId = preferenceHelper.getInt("pref_selected_coffee_id", 1);
            preferenceHelper.putInt("pref_selected_coffee_id", coffeeId);
            SQLiteDatabase db = coffeeDatabase.getWritableDatabase();
            db.execSQL("UPDATE coffee SET coffee_active = ? WHERE coffee_id = ?;",
                    new Object[] {"1", selectedCoffeeId});
            db.close();
        }
        coffeeDatabase.saveCoffee(new Object[] {
                coffeeId, name, "0", "0", "5", "0", producer, "0", "3,3,3,3,3,3,3", "0",
                roastDate, "-", "-", 18.0, 0, referenceYield, 93.0, 0, 25, "-", roastDate, 0,
                select ? 2 : 1 });
        return coffeeId;
    }

    /**
     * The selected coffee Red Bird with three shots of its roast of Feb 20, 2026 (the middle one
     * with notes and a TDS reading), two of an older roast and a shot of another coffee; gives
     * Red Bird's id.
     */
    public static int redBirdWithTwoRoasts() {
        int redBird = addCoffee("Red Bird", "Hill Roasters", "2026-02-20", 36f, true);
        int blueLake = addCoffee("Blue Lake", "Lake Roastery", "2026-02-25", 36f, false);
        shot("2026-02-10 08:00:00", redBird, "2026-01-10", 19f, 40f, 28000).save();
        shot("2026-02-11 08:00:00", redBird, "2026-01-10", 19f, 42f, 30000).save();
        shot("2026-03-02 08:10:00", redBird, "2026-02-20", 18f, 36f, 27000).grind(12, 3).save();
        shot("2026-03-03 08:20:00", redBird, "2026-02-20", 18.5f, 38f, 31000).grind(12, 4)
                .notes("Sweet, cherry").tds(9.5f).save();
        shot("2026-03-04 08:30:00", redBird, "2026-02-20", 17.5f, 35f, 24000).grind(11, 8).save();
        shot("2026-03-04 09:00:00", blueLake, "2026-02-25", 17f, 34f, 25000).save();
        return redBird;
    }

    /** The id of a shot: its start time ("yyyy-MM-dd HH:mm:ss") in ms, as the timer takes it. */
    public static long logId(String logDate) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(logDate).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(logDate, e);
        }
    }

    /** A shot of the timer: espresso (brew method 3, drink type 1) or pour over (9 and 9). */
    public static Shot shot(String logDate, int coffeeId, String roastDate, float dose, float yield,
                            long durationMillis) {
        return new Shot(logDate, coffeeId, roastDate, dose, yield, durationMillis);
    }

    /** One log row; save() stores it and gives its id, the start time in ms. */
    public static final class Shot {
        private final Object[] mRow;

        private Shot(String logDate, int coffeeId, String roastDate, float dose, float yield,
                     long durationMillis) {
            mRow = new Object[] {
                    logId(logDate), logDate, 0, 3, dose, 0, yield, 93.0, 0, durationMillis, "-",
                    coffeeId, roastDate, 1, 1, 0, 0, 0.0f,
                    3, 3, 3, 3, 3, 3, 3,
                    "2,2,2,2,2", "2,2,2,2,2", "2,2,2,2,2", "0,0,0,0,0",
                    "-", "-", "-,-,-,-,-,-,-,-,-,-", "-|-|-|-", "-" };
        }

        public Shot pourOver() {
            mRow[LogsDatabase.BREW_METHOD] = 9;
            mRow[LogsDatabase.COFFEE_DRINK_TYPE] = 9;
            return this;
        }

        public Shot drinkType(int drinkType) {
            mRow[LogsDatabase.COFFEE_DRINK_TYPE] = drinkType;
            return this;
        }

        public Shot grind(int macro, int micro) {
            mRow[LogsDatabase.GRINDER_MACRO] = macro;
            mRow[LogsDatabase.GRINDER_MICRO] = micro;
            return this;
        }

        /** Tasting notes as the log screen stores them. */
        public Shot notes(String notes) {
            mRow[LogsDatabase.TASTE_NOTES] = notes;
            return this;
        }

        /** A refractometer reading, as the log screen stores it (item 7 of the analysis brief). */
        public Shot tds(float tds) {
            mRow[LogsDatabase.SENSOR_VALUES] = BaristaHelper.setAnalysisItem(
                    mRow[LogsDatabase.SENSOR_VALUES].toString(), 7, String.format("%.1f", tds));
            return this;
        }

        /** Marked as a recipe (log_type 1), as a swipe to the right marks it. */
        public Shot recipe() {
            mRow[LogsDatabase.LOG_TYPE] = 1;
            return this;
        }

        public long save() {
            if (!new LogsDatabase(context()).saveLog(mRow)) {
                throw new IllegalStateException("log not saved");
            }
            return (Long) mRow[LogsDatabase.LOG_ID];
        }
    }
}
