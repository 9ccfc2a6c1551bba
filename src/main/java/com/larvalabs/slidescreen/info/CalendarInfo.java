/*
 * Holds one calendar event for the item list. CalendarItemView draws it and builds the intent from
 * eventId and the two dates. identical compares every event field, and the parcel methods write
 * and read those fields in one fixed order. The blank constructor plus readExtrasFromParcel
 * rebuilds an instance from a parcel.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.CalendarItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.Date;
import java.util.Objects;

/**
 * An upcoming calendar event. eventId is the calendar provider's event id, which the item view
 * opens.
 */
public class CalendarInfo extends InfoData {

    public String eventId;
    public String title;
    public Date begin;
    public Date end;
    public boolean allDay;
    public String calendarName;

    /**
     * A blank constructor needed for parcel support.
     */
    public CalendarInfo() {
    }

    public CalendarInfo(String id, String eventId, long priority, String intentID, String title, Date begin, Date end,
                        boolean allDay, String calendarName) {
        super(id, priority, intentID);
        this.eventId = eventId;
        this.title = title;
        this.begin = begin;
        this.end = end;
        this.allDay = allDay;
        this.calendarName = calendarName;
    }

    public ItemView makeItemView(Context ctx) {
        return new CalendarItemView(ctx, this);
    }

    @Override
    public boolean identical(InfoData otherData) {
        // The cast assumes both items are CalendarInfo; another type throws ClassCastException.
        CalendarInfo other = (CalendarInfo) otherData;
        // Objects.equals treats two nulls as equal, so events missing the same fields still match.
        return Objects.equals(eventId, other.eventId) && Objects.equals(title, other.title)
                && Objects.equals(begin, other.begin) && Objects.equals(end, other.end)
                && allDay == other.allDay && Objects.equals(calendarName, other.calendarName);
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // This order must match readExtrasFromParcel exactly, or every later field is read from
        // the wrong place.
        parcel.writeString(eventId);
        parcel.writeString(title);
        // Both dates must be non-null, or getTime throws.
        parcel.writeLong(begin.getTime());
        parcel.writeLong(end.getTime());
        parcel.writeInt(allDay ? 1 : 0);
        parcel.writeString(calendarName);
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        eventId = parcel.readString();
        title = parcel.readString();
        begin = new Date(parcel.readLong());
        end = new Date(parcel.readLong());
        // allDay travels as an int, 1 for true and 0 for false; any other value reads back as
        // false.
        allDay = parcel.readInt() == 1;
        calendarName = parcel.readString();
    }
}
