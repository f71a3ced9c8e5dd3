/*
 * Draws a two-bubble chart through the custom renderer into a 400 by 300 bitmap and samples the
 * pixel at each bubble's centre. With one colour per bubble, each bubble takes its own colour.
 * With a colour list whose length differs from the entry count, both bubbles take the data set
 * colour, blue. The helpers fix the axis ranges, lay the view out off-screen and convert entry
 * values to pixels through the right-axis transformer.
 */
package se.jalnobex.espressolog.android.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.github.mikephil.charting.charts.BubbleChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.utils.MPPointD;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bubble renderer of the extractions chart, drawn into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtractionBubbleChartRendererTest {

    @Test
    public void drawsEachBubbleInItsOwnColor() {
        // Two colours for two entries: the counts match.
        BubbleChart chart = chartWithTwoBubbles(Color.RED, Color.GREEN);
        Bitmap bitmap = draw(chart);

        assertEquals(Color.RED, bitmap.getPixel(pixelX(chart, 0), pixelY(chart, 0)));
        assertEquals(Color.GREEN, bitmap.getPixel(pixelX(chart, 1), pixelY(chart, 1)));
    }

    @Test
    public void usesTheSetColorWhenTheColorCountDiffers() {
        // One colour for two entries: the counts differ, so the set's own colour is expected.
        BubbleChart chart = chartWithTwoBubbles(Color.RED);
        Bitmap bitmap = draw(chart);

        assertEquals(Color.BLUE, bitmap.getPixel(pixelX(chart, 0), pixelY(chart, 0)));
        assertEquals(Color.BLUE, bitmap.getPixel(pixelX(chart, 1), pixelY(chart, 1)));
    }

    private static BubbleChart chartWithTwoBubbles(Integer... bubbleColors) {
        BubbleChart chart = new BubbleChart(RuntimeEnvironment.getApplication());
        BubbleDataSet set = new BubbleDataSet(null, "0");
        // With normalizing off, a size of 0.5 is not rescaled against the largest entry.
        set.setNormalizeSizeEnabled(false);
        // pixelX and pixelY convert on the right axis too; if this differed, the sampled point
        // would not be a bubble centre.
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set.setColor(Color.BLUE);
        set.setDrawValues(false);
        BubbleData data = new BubbleData();
        data.addDataSet(set);
        // Entries at x 0 and 1, both at y 1. With x running from -1 to 2 and y from 0 to 2, both
        // centres fall well inside the content area.
        data.addEntry(new BubbleEntry(0f, 1f, 0.5f), 0);
        data.addEntry(new BubbleEntry(1f, 1f, 0.5f), 0);
        chart.setData(data);
        // Fixed bounds keep pixel positions independent of the axes' auto-scaling.
        chart.getXAxis().setAxisMinimum(-1f);
        chart.getXAxis().setAxisMaximum(2f);
        chart.getAxisRight().setAxisMinimum(0f);
        chart.getAxisRight().setAxisMaximum(2f);

        ExtractionBubbleChartRenderer renderer = new ExtractionBubbleChartRenderer(chart,
                chart.getAnimator(), chart.getViewPortHandler());
        // The renderer is given its own ArrayList copy of the varargs colours.
        renderer.setBubbleColors(new ArrayList<>(Arrays.asList(bubbleColors)));
        chart.setRenderer(renderer);
        return chart;
    }

    private static Bitmap draw(View view) {
        // Exact measure and layout give the chart its 400 by 300 size before drawing, which the
        // pixel conversion relies on.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int pixelX(BubbleChart chart, int index) {
        BubbleEntry entry = chart.getBubbleData().getDataSetByIndex(0).getEntryForIndex(index);
        MPPointD pixel = chart.getPixelForValues(entry.getX(), entry.getY(), YAxis.AxisDependency.RIGHT);
        // The fraction is truncated; the centre lies deep inside the bubble, so the sampled pixel
        // stays within it.
        return (int) pixel.x;
    }

    private static int pixelY(BubbleChart chart, int index) {
        BubbleEntry entry = chart.getBubbleData().getDataSetByIndex(0).getEntryForIndex(index);
        MPPointD pixel = chart.getPixelForValues(entry.getX(), entry.getY(), YAxis.AxisDependency.RIGHT);
        // Same conversion as pixelX; only the y part is kept.
        return (int) pixel.y;
    }
}
