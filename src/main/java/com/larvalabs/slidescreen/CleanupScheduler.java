/*
 * Construction alone does the work: the constructor wraps a GroupUpdateService start, tagged with
 * the clean-up action and a string flag extra, in a PendingIntent and registers it with
 * AlarmManager, so no instance needs to be kept.
 */
package com.larvalabs.slidescreen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.larvalabs.slidescreen.util.Util;

/**
 * Schedules the daily database clean-up: a repeating alarm that starts GroupUpdateService with
 * the clean-up extra, which trims every group's stored items.
 */
public class CleanupScheduler {

    // The first clean-up runs this long after scheduling, then once a day.
    private static final long FIRST_RUN_DELAY_MILLIS = 1000L * 60L * 10L;

    public CleanupScheduler(Context context) {
        Intent intent = new Intent(context, GroupUpdateService.class);
        intent.setAction(Constants.INTENT_ACTION_DATABASE_CLEANUP);
        intent.putExtra(Constants.EXTRA_DATABASE_CLEANUP_FLAG, "true");
        // With request code 0 and no flags, a matching earlier PendingIntent is reused, and that
        // is what lets the new alarm replace the old one; the first-run delay is 1000 × 60 × 10 =
        // 600,000 ms.
        PendingIntent operation = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An alarm with an equal PendingIntent replaces the earlier one, so creating the service
        // again does not add a second clean-up alarm. RTC does not wake the device for it.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + FIRST_RUN_DELAY_MILLIS,
                AlarmManager.INTERVAL_DAY, operation);
        Util.debug("SlideScreen.Service", "Database clean-up scheduled daily.");
    }
}
