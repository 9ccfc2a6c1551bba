/*
 * Holds one missed call: the shown title, the raw number and the call time. CallItemView draws it.
 * identical and the two parcel methods cover the same three fields in the same order, with the
 * date travelling as epoch milliseconds.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.CallItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.Date;
import java.util.Objects;

/**
 * A missed call: who called (contact name or number), the raw number and when.
 */
public class CallInfo extends InfoData {

    public String title;
    public String number;
    public Date date;

    /**
     * A blank constructor needed for parcel support.
     */
    public CallInfo() {
    }

    public CallInfo(String id, long priority, String intentID, String title, Date date, String number) {
        super(id, priority, intentID);
        this.title = title;
        this.date = date;
        this.number = number;
    }

    public ItemView makeItemView(Context ctx) {
        return new CallItemView(ctx, this);
    }

    @Override
    public boolean identical(InfoData otherData) {
        // Throws ClassCastException if the other item is not a CallInfo.
        CallInfo other = (CallInfo) otherData;
        // Null-safe on every field, so two calls with no number still compare as equal.
        return Objects.equals(title, other.title) && Objects.equals(number, other.number)
                && Objects.equals(date, other.date);
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // The read side expects title, number, date in exactly this order.
        parcel.writeString(title);
        parcel.writeString(number);
        // The date must be non-null, or getTime throws.
        parcel.writeLong(date.getTime());
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        title = parcel.readString();
        number = parcel.readString();
        // Rebuilt from the stored milliseconds, so a round trip keeps the exact instant.
        date = new Date(parcel.readLong());
    }
}
