package com.selnotia.waclpgmonitor;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns the chart's x value, a read time in epoch milliseconds, into its date text.
 */
public class MyXAxisValueFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return new SimpleDateFormat("dd/MM").format(new Date((long) value));
    }
}
