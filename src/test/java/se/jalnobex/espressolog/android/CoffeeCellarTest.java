package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bean list that CoffeeCellar builds from the shipped coffee table.
 */
@RunWith(RobolectricTestRunner.class)
public class CoffeeCellarTest {

    @Test
    public void listsTheShippedCoffeeAsUnknownBeans() {
        CoffeeCellar cellar = new CoffeeCellar(RuntimeEnvironment.getApplication());

        assertArrayEquals(new String[] {"Unknown beans"}, cellar.getNames());
        assertEquals(1, cellar.getIdForIndex(0));
        assertEquals("-", cellar.getRoastDateForId(1));
    }
}
