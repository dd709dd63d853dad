/*
 * Stub: a plain stand-in, written for this project, for the MPAndroidChart class of this name (the
 * library is not served by the registries here). It keeps what it is given and draws no chart.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {
    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }
}
