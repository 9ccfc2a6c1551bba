package com.larvalabs.slidescreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.GroupUpdateService;
import com.larvalabs.slidescreen.util.Util;

/**
 * Receives the groups' repeating update alarms (scheduled by DataService) and passes each one on
 * to GroupUpdateService, which updates the group named in the extra.
 */
public class SystemAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String groupClass = intent.getStringExtra(Constants.EXTRA_GROUP_CLASS);
        Util.debug("SlideScreen.Service", "Alarm received for group " + groupClass);
        Intent serviceIntent = new Intent(context, GroupUpdateService.class);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.putExtra(Constants.EXTRA_GROUP_CLASS, groupClass);
        context.startService(serviceIntent);
    }
}
