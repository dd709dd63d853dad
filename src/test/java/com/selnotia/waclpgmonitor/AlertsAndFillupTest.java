package com.selnotia.waclpgmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlertsAndFillupTest extends AppTestBase {

    @Test
    public void alarmPostsOneNotificationPerAlertingSite() {
        // Exactly these three notifications are expected, in this order. Each title is the site
        // name and each text is that site's alerts text.
        assertEquals(List.of("Haifa Port:Low level , Low days to fill ", "Akko Bakery:Unit late ", "Eilat Marina:Fill-up occurred "),
                notificationsAfterAlarm());
    }

    @Test
    public void disabledAlertsGetNoNotification() {
        // notificationsAfterAlarm's saveSettings does not write these two keys, so they survive it
        // and only the Haifa Port notification is left.
        prefs().edit().putBoolean("AlertUnitLate", false).putBoolean("AlertFillUpAlert", false).commit();
        assertEquals(List.of("Haifa Port:Low level , Low days to fill "), notificationsAfterAlarm());
    }

    List<String> notificationsAfterAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        saveSettings("demo", "demo1");
        startMainWithSites(5);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 15 * 60 * 1000 = 900000 ms, the 15-minute repeat.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());

        // Delivers the alarm's own saved intent straight to the receiver. Robolectric only records
        // the service start, so the next lines build the service and give it a start command.
        new MyAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPoller.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackgroundPoller.class, service).create().startCommand(0, 1);
        // The poller works on its own thread, so the test waits for its single GetWacStatuses call
        // before it looks for notifications.
        idleUntil(() -> server.calls("GetWacStatuses") == 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> posted = new ArrayList<>();
        idleUntil(() -> {
            posted.clear();
            for (Notification n : shadowOf(nm).getAllNotifications())
                posted.add(shadowOf(n).getContentTitle() + ":" + shadowOf(n).getContentText());
            return posted.size() > 0;
        });
        return posted;
    }

    @Test
    public void fillupMonitorShowsAndPollsTheDelivery() {
        saveSettings("demo", "demo1");
        MainActivity main = startMainWithSites(5);
        ((LinearLayout) main.findViewById(R.id.Stops)).getChildAt(2).performClick();
        // With row 2, Akko Bakery, selected, MonitorLevel starts OnlineFillupView, and the test
        // builds it from the exact intent that main started.
        click(main, R.id.MonitorLevel);
        OnlineFillupView view = Robolectric.buildActivity(OnlineFillupView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idleUntil(() -> text(view, R.id.ProgressHeader).equals("Fill-up in progress"));
        assertEquals("Akko Bakery:  S1002", text(view, R.id.Customer));
        assertTrue(text(view, R.id.StartLevel).startsWith("21%  20"));
        assertEquals("1", text(view, R.id.NumOfTanks));
        assertEquals("4000 liters", text(view, R.id.TotalCapacity));
        assertEquals("58%", text(view, R.id.CurrentLevelTruck));
        assertEquals("1500", text(view, R.id.TruckLiters));
        assertEquals("62%", text(view, R.id.CurrentLevelUnit));
        assertEquals(View.VISIBLE, view.findViewById(R.id.TruckInProgress).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.LevelHi).getVisibility());

        // A second GetFillupUpdate call shows that the screen keeps polling after its first
        // display.
        idleUntil(() -> server.calls("GetFillupUpdate") == 2);
        // Cancelling must both finish the activity and clear KeepRunning.
        click(view, R.id.cancel_action);
        assertTrue(view.isFinishing());
        assertFalse(view.KeepRunning);
    }

    @Test
    public void fillupMonitorRefreshBranches() {
        saveSettings("demo", "demo1");
        startMainWithSites(5);
        // Built with no intent, and the screen answers with the "No data" toast.
        OnlineFillupView view = Robolectric.buildActivity(OnlineFillupView.class).setup().get();
        assertEquals("No data", latestToast());

        // From here on, FillData is set by hand and RefreshData is called directly, so each block
        // checks one display branch without the server.
        view.FillData.TotalCapacity = 4000;
        view.FillData.StartLiters = 800;
        view.FillData.TruckCode = "T-12";
        view.FillData.TruckLiters = 3000;
        view.FillData.UnitId = 503;
        view.FillData.UnitLevel = 90;
        // Status 4 gives the ended header and hides both in-progress markers, and UnitLevel 90
        // shows LevelHi.
        view.FillData.Status = 4;
        view.RefreshData();
        assertEquals("Fill-up ended", text(view, R.id.ProgressHeader));
        assertEquals("96%", text(view, R.id.CurrentLevelTruck));
        assertEquals(View.VISIBLE, view.findViewById(R.id.LevelHi).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.TruckInProgress).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.UnitInProgress).getVisibility());

        // Status 1 with UnitLevel 40 gives the started header, hides LevelHi and shows
        // UnitInProgress. The next block raises UnitLevel to 85, which shows LevelHi again.
        view.FillData.Status = 1;
        view.FillData.UnitLevel = 40;
        view.FillData.TruckLiters = 0;
        view.RefreshData();
        assertEquals("Fill-up started", text(view, R.id.ProgressHeader));
        assertEquals(View.GONE, view.findViewById(R.id.LevelHi).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.UnitInProgress).getVisibility());

        view.FillData.UnitLevel = 85;
        view.RefreshData();
        assertEquals(View.VISIBLE, view.findViewById(R.id.LevelHi).getVisibility());

        // An empty TruckCode and a UnitId of 0 hide the truck and unit panels.
        view.FillData.TruckCode = "";
        view.FillData.UnitId = 0;
        view.RefreshData();
        assertEquals(View.GONE, view.findViewById(R.id.TruckData).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.UnitData).getVisibility());
    }
}
