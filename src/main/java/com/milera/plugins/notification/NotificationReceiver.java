package com.milera.plugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the "data" extra of a tapped notification to JS through NoticePlugin.sendEvent.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("NotificationReceiver----");
        System.out.println(intent.getAction());
        String data = intent.getStringExtra("data");
        NoticePlugin.sendEvent(data);

    }
}
