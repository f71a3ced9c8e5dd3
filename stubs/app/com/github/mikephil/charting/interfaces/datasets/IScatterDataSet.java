/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.data.Entry;

/**
 * A data set drawn as separate shapes.
 */
public interface IScatterDataSet extends IDataSet<Entry> {

    ScatterChart.ScatterShape getScatterShape();

    float getScatterShapeSize();
}
