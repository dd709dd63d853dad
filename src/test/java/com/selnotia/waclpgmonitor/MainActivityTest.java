package com.selnotia.waclpgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.selnotia.waclpgmonitor.DataSturctures.wSiteStatus;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstStartOpensSettings() {
        // With no saved settings, MainActivity opens Settings, and openSettings asserts this.
        openSettings(startMain());
    }

    @Test
    public void savedSettingsShowMainScreen() {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        // Every bulk view id that MainActivity lists must exist, and the casts fail if the chart
        // views are of other types.
        for (int id : main.BulkIds)
            assertNotNull(main.findViewById(id));
        assertNotNull((LineChart) main.findViewById(R.id.chart));
        assertNotNull((BarChart) main.findViewById(R.id.barchart));
    }

    @Test
    public void signInStoresUserAndLoadsSites() {
        MainActivity main = signIn("demo", "demo1");
        // Sign-in is complete once GetUser has been called once, five sites are loaded and the
        // group spinner has 3 entries.
        idleUntil(() -> server.calls("GetUser") == 1 && MainActivity.Sites.size() == 5 && ((Spinner) main.findViewById(R.id.GroupCombo)).getCount() == 3);
        assertEquals(11, MainActivity.UserId);
        assertEquals(2, prefs().getInt("UserLevel", 0));
        ImageView logo = main.findViewById(R.id.CompanyLogo);
        assertEquals(R.drawable.logo_wac, shadowOf(logo.getBackground()).getCreatedFromResId());
    }

    @Test
    public void signInFailures() throws Exception {
        signIn("demo", "wrong");
        idleUntil(() -> server.calls("GetUser") == 1);
        assertEquals("Invalid user name or password", latestToast());
        // A failed sign-in stores no UserId.
        assertFalse(prefs().contains("UserId"));

        prefs().edit().clear().commit();
        server.stop();
        signIn("demo", "demo1");
        assertEquals("Failed to connect to the server", latestToast());
    }

    @Test
    public void siteListRowsMostUrgentFirst() {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        // Rows come in this order, and the first row becomes CurrentStop.
        assertEquals(List.of("Haifa Port", "Eilat Marina", "Akko Bakery", "Tiberias Hotel", "Beer Sheva School"), siteNames());
        assertEquals("Haifa Port", MainActivity.CurrentStop.Name);

        LinearLayout stops = main.findViewById(R.id.Stops);
        View tank = stops.getChildAt(0);
        // Each line starts with a no-break space, and the read time follows "Last read:" on a line
        // of its own.
        assertTrue(text(tank, R.id.StopDetails).startsWith("\u00a0Haifa Port\n\u00a0Last read:\n20"));
        assertTrue(text(tank, R.id.StopDetails).endsWith("Alerts: Low level , Low days to fill "));
        // Row 0 is a tank site, checked for its background colour, a level bar at 18 and two
        // bulks; row 4 has a different background colour.
        assertEquals(0xfff7bc88, ((ColorDrawable) tank.findViewById(R.id.StopData).getBackground()).getColor());
        assertEquals(18, ((ProgressBar) tank.findViewById(R.id.LevelProgressStop)).getProgress());
        assertEquals("Bulks: 2", text(tank, R.id.NumOfBulks));
        assertEquals(0xfff9fff5, ((ColorDrawable) stops.getChildAt(4).findViewById(R.id.StopData).getBackground()).getColor());

        View cylinders = stops.getChildAt(3);
        // Row 3 is a cylinder site. (?s) lets .* span the remaining lines, and .? allows one
        // optional character before the gas line.
        assertTrue(text(cylinders, R.id.StopDetails).matches("(?s)\u00a0Tiberias Hotel\n.?Propane 48 kg\n\u00a0Last replacement:.*"));
        assertEquals("4X48", text(cylinders, R.id.TextRight));
        assertEquals(R.drawable.redcylinder, shadowOf(cylinders.findViewById(R.id.leftcyl).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.centergreen, shadowOf(cylinders.findViewById(R.id.switchover).getBackground()).getCreatedFromResId());

        // The refresh makes the second GetWacStatusPrivate call; the first came from startup.
        click(main, R.id.RefreshData);
        idleUntil(() -> server.calls("GetWacStatusPrivate") == 2);
    }

    @Test
    public void selectedSiteFillsBulksChartAndDetails() {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        LinearLayout stops = main.findViewById(R.id.Stops);
        LineChart chart = main.findViewById(R.id.chart);

        // Row 2 hides t5 and row 4 shows it. For row 4 the test also waits for its three chart
        // data sets.
        stops.getChildAt(2).performClick();
        idleUntil(() -> text(main, R.id.t1).equals("Site id: S1002"));
        assertEquals(View.GONE, main.findViewById(R.id.t5).getVisibility());
        stops.getChildAt(4).performClick();
        idleUntil(() -> text(main, R.id.t1).equals("Site id: S1004") && chart.getData().getDataSets().size() == 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.t5).getVisibility());
        // The first data set has 2 points for the default period; choosing Period position 2 below
        // raises this to 6.
        assertEquals(2, ((LineDataSet) chart.getData().getDataSets().get(0)).getEntries().size());
        assertEquals("Liters required: 1800", text(main, R.id.RequiredLiters));
        assertEquals(View.VISIBLE, main.findViewById(R.id.Bulk1).getVisibility());
        assertTrue(text(main.findViewById(R.id.Bulk1), R.id.BulkDetails).startsWith("Bulk: B-41"));
        // Bulk2 is INVISIBLE rather than GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.Bulk2).getVisibility());

        ((Spinner) main.findViewById(R.id.Period)).setSelection(2);
        idleUntil(() -> ((LineDataSet) chart.getData().getDataSets().get(0)).getEntries().size() == 6);

        stops.getChildAt(3).performClick();
        BarChart bars = main.findViewById(R.id.barchart);
        // The cylinder site gets a bar chart with 2 data sets, and the line chart is hidden.
        idleUntil(() -> bars.getData() != null && text(main, R.id.t1).equals("Site id: S1003"));
        assertEquals(2, bars.getData().getDataSets().size());
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.VISIBLE, bars.getVisibility());
    }

    @Test
    public void groupsFilterTheSiteList() {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        Spinner groups = main.findViewById(R.id.GroupCombo);
        Spinner subGroups = main.findViewById(R.id.SubGroupCombo);
        idleUntil(() -> groups.getCount() == 3);
        assertEquals("North", groups.getItemAtPosition(1).toString());

        // Choosing North shows the subgroup spinner, whose position 1 maps to subgroup id 2. A
        // refresh then loads only Haifa Port and Tiberias Hotel through GetWacStatuses.
        groups.setSelection(1);
        idleUntil(() -> subGroups.getVisibility() == View.VISIBLE);
        assertEquals(3, subGroups.getCount());
        subGroups.setSelection(1);
        idleUntil(() -> main.CurrentSubGroupId == 2);
        click(main, R.id.RefreshData);
        idleUntil(() -> server.calls("GetWacStatuses") == 1 && MainActivity.Sites.size() == 2);
        assertEquals(List.of("Haifa Port", "Tiberias Hotel"), siteNames());
    }

    @Test
    public void withoutGroupsTheGroupRowCollapses() {
        saveSettings("dana", "dana1");
        MainActivity main = startMainWithSites(1);
        idleUntil(() -> server.calls("GetUserGroups") == 1);
        // With no groups, the group row is squeezed to a height of 1.
        assertEquals(1, main.findViewById(R.id.GroupSelection).getLayoutParams().height);
    }

    @Test
    public void siteSearchListsMatchesAndLoadsThePickedSite() {
        saveSettings("demo", "demo1");
        // Stored here because saveSettings writes no UserId.
        prefs().edit().putInt("UserId", 11).commit();
        MainActivity main = startMainWithSites(5);
        main.autoCompleteTextView.setText("bak");
        // The adapter holds suggestions in the form site id, tab, name.
        idleUntil(() -> main.autoCompleteTextView.getAdapter().getCount() == 1);
        assertEquals("S1002\tAkko Bakery", main.autoCompleteTextView.getAdapter().getItem(0));

        // Simulates picking suggestion 0, after which that site is loaded on its own through
        // GetWacStatusForStopId.
        main.autoCompleteTextView.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idleUntil(() -> server.calls("GetWacStatusForStopId") == 1 && MainActivity.Sites.size() == 1);
        assertEquals("Akko Bakery", MainActivity.Sites.get(0).Name);
    }

    @Test
    public void showOnMapAndWaze() {
        // A German default locale writes decimals with a comma, so the dotted six-decimal
        // coordinates show that the formatting does not follow the locale.
        Locale.setDefault(Locale.GERMANY);
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        click(main, R.id.ShowOnGoogleMap);
        assertEquals("http://maps.google.com/maps?daddr=32.819000,34.999000", nextView(main));
        click(main, R.id.ShowOnWaze);
        assertEquals("waze://?ll=32.819000,34.999000", nextView(main));

        ((LinearLayout) main.findViewById(R.id.Stops)).getChildAt(4).performClick();
        // Row 4's site has no location, so the map button only shows a toast.
        click(main, R.id.ShowOnGoogleMap);
        assertEquals("This site has no location", latestToast());

        // With no current site, the button only shows a toast.
        MainActivity.CurrentStop = null;
        click(main, R.id.ShowOnWaze);
        assertEquals("Please select a site first", latestToast());
    }

    @Test
    public void placeOrderOpensTheOrdersUrl() {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        click(main, R.id.PlaceOrder);
        // With the CommandsUrl that saveSettings writes, PlaceOrder starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        prefs().edit().putString("CommandsUrl", "https://orders.example/").commit();
        // LoadPrefs rereads the changed URL, and the company logo then opens it as a view intent.
        main.LoadPrefs();
        click(main, R.id.CompanyLogo);
        assertEquals("https://orders.example/", nextView(main));
    }

    @Test
    public void monitorLevelButton() throws Exception {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        // MonitorLevel follows the server flags, as the end of this test shows, so the test waits
        // for it to appear.
        idleUntil(() -> main.findViewById(R.id.MonitorLevel).getVisibility() == View.VISIBLE);
        click(main, R.id.MonitorLevel);
        // The default current site, Haifa Port, has no delivery in progress.
        assertEquals("No delivery in progress at this site", latestToast());

        ((LinearLayout) main.findViewById(R.id.Stops)).getChildAt(2).performClick();
        click(main, R.id.MonitorLevel);
        assertEquals(OnlineFillupView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MainActivity.CurrentStop = null;
        click(main, R.id.MonitorLevel);
        assertEquals("Please select a site first", latestToast());

        server.stop();
        // 20 and 16 differ only in the bit of value 4, and without that bit MonitorLevel stays
        // hidden.
        server = startServer("flags=\"20\"", "flags=\"16\"");
        saveSettings("demo", "demo1");
        MainActivity other = startMainWithSites(5);
        idleUntil(() -> server.calls("GetServerFlags") == 1);
        assertEquals(View.GONE, other.findViewById(R.id.MonitorLevel).getVisibility());
    }

    @Test
    public void exitClosesTheApp() {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        click(main, R.id.Exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loadPrefsNeedsEveryRequiredSetting() {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        // 0x452 sets bits 1, 4, 6 and 10.
        assertEquals(0x452, MainActivity.RequiredAlerts);
        // Removing any one of these keys makes SettingsOk false. saveSettings restores every key
        // before each removal.
        for (String key : new String[] {"ServerUrl", "UserName", "UserPassword", "CommandsUrl", "AlertLowThreshold", "CompanyCode"}) {
            saveSettings("demo", "demo1");
            prefs().edit().remove(key).commit();
            main.LoadPrefs();
            assertFalse(key, main.SettingsOk);
        }
        saveSettings("", "demo1");
        main.LoadPrefs();
        assertFalse(main.SettingsOk);

        saveSettings("demo", "demo1");
        prefs().edit().putBoolean("AlertUnitLate", false).putBoolean("AlertLowThreshold", false).commit();
        main.LoadPrefs();
        assertTrue(main.SettingsOk);
        // Turning off AlertUnitLate and AlertLowThreshold clears bits 1 and 4, which leaves 0x440,
        // and the settings stay valid.
        assertEquals(0x440, MainActivity.RequiredAlerts);
    }

    @Test
    public void alertLevelCountsOnlyEnabledAlerts() {
        MainActivity.AlertLowTTF = MainActivity.AlertUnitLate = MainActivity.AlertLowThreshold = MainActivity.AlertFillUpAlert = true;
        // Bit 10 counts 1, bit 1 counts 2, and bits 4 and 6 count 4 each. So 0x452 | 0x4000 gives
        // 1 + 2 + 4 + 4 = 11, and bit 14 adds nothing.
        assertEquals(1, MainActivity.GetAlertLevel(site(1 << 10)));
        assertEquals(2, MainActivity.GetAlertLevel(site(1 << 1)));
        assertEquals(4, MainActivity.GetAlertLevel(site(1 << 4)));
        assertEquals(4, MainActivity.GetAlertLevel(site(1 << 6)));
        assertEquals(11, MainActivity.GetAlertLevel(site(0x452 | 0x4000)));
        MainActivity.AlertLowThreshold = false;
        // With AlertLowThreshold off, one 4 drops out: 11 - 4 = 7.
        assertEquals(7, MainActivity.GetAlertLevel(site(0x452)));
    }

    static wSiteStatus site(long alerts) {
        // A site with only its alert bits set, which is all that GetAlertLevel reads here.
        wSiteStatus site = new wSiteStatus();
        site.CombinedAlertStatus = alerts;
        return site;
    }

    static String nextView(MainActivity main) {
        // Peeks until an activity has started, then takes it, so successive calls return the view
        // intents in order.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
