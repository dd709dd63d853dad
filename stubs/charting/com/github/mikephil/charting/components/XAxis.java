/*
 * Stub: a plain stand-in, written for this project, for the MPAndroidChart class of this name (the
 * library is not served by the registries here). It keeps what it is given and draws no chart.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis {
    public enum XAxisPosition { TOP, BOTTOM }

    private ValueFormatter mValueFormatter;
    private boolean mDrawLabels = true;
    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public void setPosition(XAxisPosition pos) {
        mPosition = pos;
    }
}
