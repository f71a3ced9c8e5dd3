/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.utils.Transformer;

/**
 * What a bubble renderer reads from its chart.
 */
public interface BubbleDataProvider {

    BubbleData getBubbleData();

    Transformer getTransformer(YAxis.AxisDependency axis);

    /**
     * The x value at the left edge of the content.
     */
    float getLowestVisibleX();

    /**
     * The x value at the right edge of the content.
     */
    float getHighestVisibleX();
}
