package com.larvalabs.slidescreen.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;

/**
 * Reports the calendar events of the next 24 hours, including those still in progress. It runs in
 * replace mode as a local service, so events that have ended leave the group on the next update.
 * Keeps at most 100 items.
 */
public class CalendarService extends DataService<CalendarInfo> {

    private static final long WINDOW_MILLIS = 1000L * 60L * 60L * 24L;
    private static final String[] PROJECTION = new String[] {
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME
    };

    public CalendarService(Database database, Context context, UpdateFrequency updateFrequencyMillis) {
        super(database, true, CalendarInfo.class, context, updateFrequencyMillis, true, 100);
    }

    @Override
    protected void updateItems() {
        long now = System.currentTimeMillis();
        long until = now + WINDOW_MILLIS;
        // Instances expand repeating events; the URI names the window, the selection keeps it.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, now);
        ContentUris.appendId(builder, until);
        Cursor cursor = getContext().getContentResolver().query(builder.build(), PROJECTION,
                CalendarContract.Instances.END + " > ? AND " + CalendarContract.Instances.BEGIN + " < ?",
                new String[] {"" + now, "" + until}, CalendarContract.Instances.BEGIN + " ASC");
        if (cursor == null) {
            Util.debug("SlideScreen.Service", "No calendar provider.");
            return;
        }
        Util.debug("SlideScreen.Service", "There are " + cursor.getCount() + " upcoming events.");
        try {
            while (cursor.moveToNext()) {
                String eventId = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.TITLE));
                long begin = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN));
                long end = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.END));
                boolean allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY)) != 0;
                String calendarName = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME));
                // A repeating event has one instance per begin time, so both make the id. The
                // priority is the begin time: item views put the times nearest now first.
                String id = eventId + ":" + begin;
                addItem(new CalendarInfo(id, eventId, begin, eventId, title != null ? title : "", new Date(begin), new Date(end),
                        allDay, calendarName != null ? calendarName : ""));
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri getContentProviderUriToObserve() {
        return CalendarContract.CONTENT_URI;
    }

    /**
     * Builds a screen with the group's reload item only; the group's settings id opens it.
     */
    @Override
    public String getPreferencesGroupName() {
        return "Calendar";
    }

    @Override
    public String getPreferencesGroupKey() {
        return "calendar_group";
    }

    /**
     * The calendar app: the platform's, Google's, or any that handles the calendar category.
     */
    public static Intent[] getIntents() {
        Intent platform = new Intent(Intent.ACTION_MAIN);
        platform.setClassName("com.android.calendar", "com.android.calendar.LaunchActivity");
        Intent google = new Intent(Intent.ACTION_MAIN);
        google.setClassName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
        Intent any = new Intent(Intent.ACTION_MAIN);
        any.addCategory(Intent.CATEGORY_APP_CALENDAR);
        return new Intent[] {platform, google, any};
    }

    /**
     * A new event.
     */
    public static Intent[] getLongPressIntents() {
        Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        Intent edit = new Intent(Intent.ACTION_EDIT);
        edit.setType("vnd.android.cursor.item/event");
        return new Intent[] {insert, edit};
    }

}
