/*
 * Checks two things about CoffeeDatabase, using a fresh instance for each test. A lookup of an
 * unknown id returns the shared template array itself. Ids, scores and the active status are
 * ordered and filtered as numbers, not as text. The coffee helper builds its rows from a clone of
 * the template, so saving them never changes it.
 */
package se.jalnobex.espressolog.android.ui.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Pair;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The coffee table as copied from the shipped Coffee.sql asset on first use.
 */
@RunWith(RobolectricTestRunner.class)
public class CoffeeDatabaseTest {

    private CoffeeDatabase mDatabase;

    @Before
    public void setUp() {
        mDatabase = new CoffeeDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Clones TEMPLATE first because the test below shows that getCoffee can return that very
     * array, so writing into it would change every later lookup. Fields not set here keep the
     * template's values.
     */
    private static Object[] coffee(int id, String name, int score, int active) {
        Object[] coffee = CoffeeDatabase.TEMPLATE.clone();
        coffee[CoffeeDatabase.COFFEE_ID] = id;
        coffee[CoffeeDatabase.COFFEE_NAME] = name;
        coffee[CoffeeDatabase.COFFEE_SCORE] = score;
        coffee[CoffeeDatabase.BREW_DOSE] = 18.5f;
        coffee[CoffeeDatabase.COFFEE_EDITED] = "2024-05-01";
        coffee[CoffeeDatabase.COFFEE_ACTIVE] = active;
        return coffee;
    }

    @Test
    public void answersTheTemplateForUnknownIds() {
        // A coffee that isn't found is the template, which stands for coffee 1.
        assertSame(CoffeeDatabase.TEMPLATE, mDatabase.getCoffee(42));
    }

    @Test
    public void comparesIdsScoresAndStatusAsNumbers() {
        mDatabase.saveCoffee(coffee(8000, "Nine", 9, 1));
        mDatabase.saveCoffee(coffee(10000, "Eighty-five", 85, 0));

        // As text, "10000" would sort before "8000", so getting 10000 back shows the id column is
        // compared numerically.
        assertEquals(Integer.valueOf(10000),
                mDatabase.lastInsertedValueFromColumnInTable("coffee_id", "coffee"));
        // The #score search of HistoryFragment.
        List<Object[]> scored = mDatabase.getCoffees(
                "SELECT coffee_id FROM coffee WHERE coffee_score > 0"
                + " ORDER BY coffee_score DESC LIMIT 8;");
        assertEquals(2, scored.size());
        // Rows come back as strings. Score 85 comes before score 9 only under numeric order, since
        // "9" sorts after "85" as text.
        assertArrayEquals(new Object[] {"10000"}, scored.get(0));
        // Cellar holds coffee_active 1 and the selected coffee 1 (status 2); only 1 and 0 are counted.
        assertEquals(2, mDatabase.getCoffees("SELECT * FROM coffee WHERE coffee_active > 0;").size());
        // Coffee 8000 is saved with status 1 and coffee 10000 with status 0, so each pair member
        // is 1.
        Pair<Integer, Integer> counts = mDatabase.getCountCoffees();
        assertEquals(Integer.valueOf(1), counts.first);
        assertEquals(Integer.valueOf(1), counts.second);
    }

}
