package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.CalendarContract;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.CalendarInfo;

/**
 * A calendar event: title and start time (or "All day"), with the calendar's name below. A tap
 * opens the event in the calendar app.
 */
public class CalendarItemView extends ItemView<CalendarInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER = 10;

    private String time;
    private String title;
    private String calendarName;
    private int dateX = 0;

    public CalendarItemView(Context context, CalendarInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return CalendarInfo.class;
    }

    public int measureHeight(int w) {
        Style style = Style.getStyle();
        time = data.allDay ? "All day" : style.formatTimeAndDateIfNecessary(data.begin);
        dateX = w - ItemText.width(time, getBoldFont()) - 1;
        title = ItemText.fit(data.title, getBoldFont(), dateX - style.scale(SPACER));
        calendarName = ItemText.fit(data.calendarName, getPlainFont(), w);
        return HEIGHT;
    }

    public void paint(Canvas canvas) {
        Style style = Style.getStyle();
        Paint font = getBoldFont();
        font.setColor(COLOR_WHITE);
        canvas.drawText(title, 0, style.scale(LINE_1_Y), font);
        canvas.drawText(time, dateX, style.scale(LINE_1_Y), font);

        font = getPlainFont();
        font.setColor(COLOR_GRAY);
        canvas.drawText(calendarName, 0, style.scale(LINE_2_Y), font);
    }

    public Intent getItemItent() {
        if (data.eventId == null) {
            return null;
        }
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, data.eventId));
        i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, data.begin.getTime());
        i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, data.end.getTime());
        return i;
    }
}
