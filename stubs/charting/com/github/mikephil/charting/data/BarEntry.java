/*
 * Stub: a plain stand-in, written for this project, for the MPAndroidChart class of this name (the
 * library is not served by the registries here). It keeps what it is given and draws no chart.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final Object mData;

    public BarEntry(float x, float y, Object data) {
        super(x, y);
        mData = data;
    }
}
