/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * A data set as the charts read it: its entries in the order they were added and its styling.
 */
public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    int getEntryIndex(Entry entry);

    void addEntry(T entry);

    boolean removeFirst();

    boolean isVisible();

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    int getColor(int index);

    void setValueFormatter(ValueFormatter formatter);

    ValueFormatter getValueFormatter();

    boolean isDrawValuesEnabled();

    int getValueTextColor();

    float getValueTextSize();

    Typeface getValueTypeface();

    boolean isHighlightEnabled();
}
