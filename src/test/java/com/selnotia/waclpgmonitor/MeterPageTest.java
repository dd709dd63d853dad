/*
 * Drives the meter-reader flow through Robolectric: a saved meter login makes MainActivity start
 * MeterPage, which loads one site's figures from the test server and shows them as labelled text.
 * MeterPage's result code steers MainActivity, so each test hands that result to main by hand with
 * receiveResult.
 */
package com.selnotia.waclpgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MeterPageTest extends AppTestBase {

    @Test
    public void meterPageShowsTheReadersData() throws Exception {
        saveSettings("meter", "meter1");
        // commit writes synchronously, so the id and level are stored before startMain reads
        // preferences.
        prefs().edit().putInt("UserId", 13).putInt("UserLevel", 5).commit();
        MainActivity main = startMain();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeterPage.class.getName(), intent.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // For this user, starting main leaves no alarm scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        MeterPage page = Robolectric.buildActivity(MeterPage.class, intent).setup().get();
        // The fields fill in asynchronously; waiting for the name first makes the remaining
        // assertions read loaded data.
        idleUntil(() -> text(page, R.id.Name).equals("Beer Sheva School"));
        assertEquals("Site id: S1004", text(page, R.id.StopId));
        assertEquals("Customer id: C-4410", text(page, R.id.CustomerId));
        assertEquals("Address: 12 Campus Way, Beer Sheva", text(page, R.id.Address));
        // Only the timestamp's shape is checked, not its value.
        assertTrue(text(page, R.id.LastTransmission).matches("Last update: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Meter liters: 18250", text(page, R.id.LastMeterLiters));
        assertEquals("This week's liters: 210", text(page, R.id.CurrentWeekLiters));
        assertEquals("Month's liters: 1690", text(page, R.id.MonthLiters));
        assertEquals("Liters since billing: 930", text(page, R.id.SinceBillingLiters));
        assertEquals("Last six weeks' liters: 410, 395, 452, 380, 405, 420", text(page, R.id.WeekLiters));

        click(page, R.id.Settings);
        assertTrue(page.isFinishing());
        // Returns the page's result code to main as if MeterPage had finished normally, and main
        // is then asked to open Settings.
        shadowOf(main).receiveResult(intent, shadowOf(page).getResultCode(), null);
        openSettings(main);

        server.stop();
        // With the server stopped, a fresh MeterPage built without an intent must fail its load
        // and toast the connection error.
        Robolectric.buildActivity(MeterPage.class).setup();
        assertEquals("Failed to connect to the server", latestToast());
    }

    @Test
    public void meterReaderRoutes() {
        MainActivity main = signIn("meter", "meter1");
        // Sign-in completes asynchronously, so the test waits until main has started an activity.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent meter = shadowOf(main).getNextStartedActivity();
        assertEquals(MeterPage.class.getName(), meter.getComponent().getClassName());

        shadowOf(main).receiveResult(meter, Activity.RESULT_OK, null);
        Settings settings = openSettings(main);
        settings.onBackPressed();
        // Backing out of Settings and returning to main must bring MeterPage up again.
        returnFromSettings(main, settings);
        meter = shadowOf(main).getNextStartedActivity();
        assertEquals(MeterPage.class.getName(), meter.getComponent().getClassName());

        // A cancelled MeterPage closes main as well.
        shadowOf(main).receiveResult(meter, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }
}
