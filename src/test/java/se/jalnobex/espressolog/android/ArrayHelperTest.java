package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The scaling that the statistics radar rests on.
 */
public class ArrayHelperTest {

    @Test
    public void normalizesIntoTheGivenRange() {
        float[] scaled = ArrayHelper.toNormalizedFloatRange(
                new ArrayList<>(Arrays.asList(2f, 4f, 6f)), 10f, 20f);
        assertArrayEquals(new float[] {10f, 15f, 20f}, scaled, 0.001f);
    }
}
