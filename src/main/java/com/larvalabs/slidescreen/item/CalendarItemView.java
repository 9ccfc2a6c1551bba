/*
 * Shows one CalendarInfo in the list as two lines and builds the intent that opens the event.
 * measureHeight picks the time text and passes the event's title and calendar name to layout.
 * getItemItent builds the event's content URI from eventId and adds the begin and end times.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.CalendarInfo;

/**
 * A calendar event: title and start time (or "All day"), with the calendar's name below. A tap
 * opens the event in the calendar app.
 */
public class CalendarItemView extends TwoLineItemView<CalendarInfo> {

    public CalendarItemView(Context context, CalendarInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return CalendarInfo.class;
    }

    public int measureHeight(int w) {
        // All-day events show the fixed words instead of a time, since their begin time is not
        // meaningful as a clock time.
        String time = data.allDay ? "All day" : Style.getStyle().formatTimeAndDateIfNecessary(data.begin);
        return layout(w, time, data.title, "", data.calendarName, null);
    }

    public Intent getItemItent() {
        // Without an event id there is no URI to open, so no intent is returned.
        if (data.eventId == null) {
            return null;
        }
        // The id is appended as a path segment of the calendar provider's events URI.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, data.eventId));
        // begin and end must be non-null here; the times tell the calendar app which occurrence to
        // show.
        i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, data.begin.getTime());
        i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, data.end.getTime());
        return i;
    }
}
