package com.selnotia.waclpgmonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selnotia.waclpgmonitor.DataSturctures.wSiteStatus;

import java.util.ArrayList;

/**
 * Asks the server, with the server and user MainActivity holds, for the sites that have one of
 * the enabled alerts, posts one notification per site whose alerts text is not empty, and stops.
 */
public class BackgroundPoller extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PollAlerts();
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    void PollAlerts()
    {
        // All groups, only alerting sites, the enabled alerts' bitmap, at most 200 sites
        if(!Utils.QuerySites(0, 0, true, MainActivity.RequiredAlerts, 200, false))
            return;

        ArrayList<wSiteStatus> AlertSites = new ArrayList<wSiteStatus>();
        Utils.ReloadSites(AlertSites, false);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        for(int i=0;i<AlertSites.size();i++) {
            wSiteStatus site = AlertSites.get(i);
            String alerts = Utils.GetAlertsText(this, (int) site.CombinedAlertStatus);
            if(alerts.length()>0)
                nm.notify(i, new Notification.Builder(this)
                        .setSmallIcon(R.drawable.logo_wac)
                        .setContentTitle(site.Name)
                        .setContentText(alerts)
                        .build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
