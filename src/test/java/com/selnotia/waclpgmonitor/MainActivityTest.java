package com.selnotia.waclpgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartOpensSettings() {
        MainActivity main = startMain();
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedSettingsShowMainScreen() {
        saveSettings("demo", "demo1");
        MainActivity main = startMain();
        LinearLayout stops = main.findViewById(R.id.Stops);
        idleUntil(() -> stops.getChildCount() == 5);
        for (int id : main.BulkIds)
            assertNotNull(main.findViewById(id));
        assertNotNull((LineChart) main.findViewById(R.id.chart));
        assertNotNull((BarChart) main.findViewById(R.id.barchart));
    }
}
