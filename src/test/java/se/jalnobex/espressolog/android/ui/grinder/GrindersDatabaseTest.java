/*
 * Tests GrindersDatabase on Robolectric's application context, with a new instance made before
 * each test. The grinder helper builds a 14-value row in which only the id and the model vary, and
 * saveGrinder stores it. Rows come back with their values as strings, so ids are compared as "1"
 * and "8000" even though they were saved as ints.
 */
package se.jalnobex.espressolog.android.ui.grinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The grinders table as copied from the shipped Grinders.sql asset on first use.
 */
@RunWith(RobolectricTestRunner.class)
public class GrindersDatabaseTest {

    private GrindersDatabase mDatabase;

    @Before
    public void setUp() {
        mDatabase = new GrindersDatabase(RuntimeEnvironment.getApplication());
    }

    private static Object[] grinder(int id, String model) {
        return new Object[] { id, 1, "Acme", model, 60, 0, 9, 1, 1, 64, "0,350,0,0", "-", "-", 0 };
    }

    @Test
    public void fallsBackToGrinderOneForUnknownIds() {
        // No grinder 42 is saved, so getGrinder returns the row of grinder 1 instead of an empty
        // result.
        Object[] grinder = mDatabase.getGrinder(42);

        assertEquals("1", grinder[GrindersDatabase.GRINDER_ID]);
        assertArrayEquals(mDatabase.getGrinder(1), grinder);
    }

    @Test
    public void sortsIdsAndSelectionAsNumbers() {
        mDatabase.saveGrinder(grinder(8000, "Mill"));
        mDatabase.saveGrinder(grinder(10000, "Big Mill"));
        mDatabase.setFavorite(8000, true);

        // As numbers, 10000 is the largest id. Compared as text, "8000" would sort after "10000"
        // and would be returned instead.
        assertEquals(Integer.valueOf(10000),
                mDatabase.lastInsertedValueFromColumnInTable("grinder_id", "grinders"));
        assertTrue(mDatabase.isFavorite(8000));
        assertFalse(mDatabase.isFavorite(10000));
        // The list of GrindersActivity: the selected grinder (2) first, then favourites.
        List<Object[]> rows = mDatabase.getGrinders("SELECT * FROM grinders"
                + " ORDER BY grinder_favorite DESC, grinder_manufacturer ASC, grinder_model ASC;");
        // Grinder 1 comes first with the highest favourite value, then 8000, which was favourited
        // above, and then 10000.
        assertEquals("1", rows.get(0)[GrindersDatabase.GRINDER_ID]);
        assertEquals("8000", rows.get(1)[GrindersDatabase.GRINDER_ID]);
        assertEquals("10000", rows.get(2)[GrindersDatabase.GRINDER_ID]);
    }

}
