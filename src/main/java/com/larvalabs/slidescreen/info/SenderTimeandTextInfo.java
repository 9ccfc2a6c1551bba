/*
 * Holds one message as sender, time and text, shown by SenderTimeAndTextItemView. identical
 * decides whether two items differ on any shown field, and the parcel pair writes and reads those
 * fields in a fixed order. Per the class comment, intentID carries the conversation thread id.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.SenderTimeAndTextItemView;

import java.util.Date;
import java.util.Objects;

/**
 * A message (e.g. an SMS): sender, time and text. intentID is the conversation thread id.
 */
public class SenderTimeandTextInfo extends InfoData {

    public String sender;
    public Date date;
    public String text;

    /**
     * A blank constructor needed for parcel support.
     */
    public SenderTimeandTextInfo() {
    }

    public SenderTimeandTextInfo(String id, long priority, String intentID, String sender, Date date, String text) {
        super(id, priority, intentID);
        this.sender = sender;
        this.date = date;
        this.text = text;
    }

    public ItemView makeItemView(Context ctx) {
        return new SenderTimeAndTextItemView(ctx, this);
    }

    @Override
    public boolean identical(InfoData otherData) {
        // The cast throws ClassCastException for any other InfoData type.
        SenderTimeandTextInfo other = (SenderTimeandTextInfo) otherData;
        // Objects.equals makes null fields match only other nulls rather than throwing.
        return Objects.equals(sender, other.sender) && Objects.equals(date, other.date)
                && Objects.equals(text, other.text);
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // Order sender, date, text; the read side must follow it.
        parcel.writeString(sender);
        // The date must be non-null, or getTime throws.
        parcel.writeLong(date.getTime());
        parcel.writeString(text);
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        sender = parcel.readString();
        // The stored long is epoch milliseconds, so the date comes back to the exact instant.
        date = new Date(parcel.readLong());
        text = parcel.readString();
    }
}
