/*
 * Stand-in for the chart library MPAndroidChart (v3.1 API), which no registry here serves. Written
 * from the app's calls, with only the members that the app uses; it is not the library's code.
 */
package com.github.mikephil.charting.components;

/**
 * The legend. The stand-in takes its alignment but draws no legend: the app turns it off on every
 * chart.
 */
public class Legend extends ComponentBase {

    public enum LegendHorizontalAlignment {
        RIGHT
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }
}
