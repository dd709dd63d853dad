/*
 * Stub: a plain stand-in, written for this project, for the MPAndroidChart class of this name (the
 * library is not served by the registries here). It keeps what it is given and draws no chart.
 */
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
