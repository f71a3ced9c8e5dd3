/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of a chart, by index in the order they were added.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> mDataSets = new ArrayList<>();

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /**
     * null when there is no set at the index.
     */
    public T getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) {
            return null;
        }
        return mDataSets.get(index);
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /**
     * Adds the entry to the set at dataSetIndex, which must exist and take this kind of entry.
     */
    @SuppressWarnings("unchecked")
    public void addEntry(Entry entry, int dataSetIndex) {
        ((IDataSet<Entry>) mDataSets.get(dataSetIndex)).addEntry(entry);
    }

    /**
     * Nothing is cached: the charts read the ranges from the entries at each draw.
     */
    public void notifyDataChanged() {
    }
}
