package com.selnotia.waclpgmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the 15-minute alarm that MainActivity.scheduleAlarm sets; starts the alert poller.
 */
public class MyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BackgroundPoller.class));
    }
}
