/*
 * Stub: a plain stand-in, written for this project, for the MPAndroidChart class of this name (the
 * library is not served by the registries here). It keeps what it is given and draws no chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends Chart<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
