/*
 * Checks two Utils helpers. GetAlertsText turns an alert bit mask into labels, keeping only those
 * whose MainActivity alert switches are on. QuerySites and ReloadSites fetch the site list from
 * the test server and parse it into wSiteStatus entries with their tanks or cylinders.
 */
package com.selnotia.waclpgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnotia.waclpgmonitor.DataSturctures.wBulkStatus;
import com.selnotia.waclpgmonitor.DataSturctures.wSiteStatus;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilsTest extends AppTestBase {

    @Test
    public void alertsTextShowsOnlyEnabledAlerts() {
        // The alert switches are static fields, so each assertion depends on the values set just
        // before it.
        MainActivity.AlertLowThreshold = MainActivity.AlertUnitLate = MainActivity.AlertLowTTF = MainActivity.AlertFillUpAlert = true;
        MainActivity.OnlineFillupUpdates = true;
        // Labels are joined with " , " and the text ends with a trailing space.
        assertEquals("Low level , Unit late , Low days to fill , Fill-up occurred , Fill-up started ",
                Utils.GetAlertsText(RuntimeEnvironment.getApplication(), 0x10 | 0x02 | 0x400 | 0x40 | 0x4000));
        // Only one of these two bits produces a label.
        assertEquals("Unit late ", Utils.GetAlertsText(RuntimeEnvironment.getApplication(), 0x02 | 0x01));

        MainActivity.AlertLowThreshold = MainActivity.AlertLowTTF = MainActivity.OnlineFillupUpdates = false;
        assertEquals("Unit late , Fill-up occurred ",
                Utils.GetAlertsText(RuntimeEnvironment.getApplication(), 0x10 | 0x02 | 0x400 | 0x40 | 0x4000));
        // With the matching switches off, these two bits give an empty string rather than null.
        assertEquals("", Utils.GetAlertsText(RuntimeEnvironment.getApplication(), 0x10 | 0x400));
    }

    @Test
    public void reloadSitesParsesTanksAndCylinders() throws Exception {
        server.stop();
        server = startServer("now-300h", "now+1h");
        // The server url, credentials and version are set directly on MainActivity's static
        // fields, bypassing Settings.
        MainActivity.ServerUrl = server.url();
        MainActivity.UserName = "demo";
        MainActivity.UserPassword = "demo1";
        MainActivity.ServerVersion = 17;
        // QuerySites runs first; ReloadSites then fills an empty list, which must hold five sites.
        assertTrue(Utils.QuerySites(true, ""));
        ArrayList<wSiteStatus> sites = new ArrayList<>();
        assertTrue(Utils.ReloadSites(sites, true));
        assertEquals(5, sites.size());

        wSiteStatus tank = sites.get(0);
        assertEquals("S1001", tank.SiteId);
        assertFalse(tank.bIsCylinders);
        assertEquals(1, tank.StopIndx);
        assertEquals(1040, tank.CombinedAlertStatus);
        assertEquals(18.5, tank.HourlyAVGLevel, 0);
        assertEquals(2400, tank.LastdeliveryLiters);
        // The estimate is kept as a string; if it is not a whole number, parsing throws
        // NumberFormatException and fails the test.
        assertTrue(Integer.parseInt(tank.StopTTEAVG) >= 2);
        wBulkStatus bulk = tank.BulksStatus.get(1);
        assertEquals("B-12", bulk.BulkId);
        assertEquals(502, bulk.UnitId);
        assertEquals(23, bulk.LastLevelPercent, 0);
        assertEquals(1000, bulk.Capacity);
        assertEquals("5", bulk.TTF);
        assertTrue(bulk.LastTransmission.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        wSiteStatus cylinders = sites.get(2);
        assertTrue(cylinders.bIsCylinders);
        assertEquals(0, cylinders.AutoChangeOverStatus);
        assertEquals(1, cylinders.LastAutoChangeOverStatus);
        assertEquals(4, cylinders.BulksStatus.get(0).NumOfCylinders);
        assertEquals(48, cylinders.BulksStatus.get(0).Weight, 0);
        assertEquals("Propane 48 kg", cylinders.BulksStatus.get(0).TypeName);

        // A delivery since the start of today flags a fill-up
        assertEquals(0x40, sites.get(3).CombinedAlertStatus);
        // Masking tests only that bit, so site 1 may still carry other alerts.
        assertEquals(0, sites.get(1).CombinedAlertStatus & 0x40);
    }
}
