/*
 * Holds one news item for the list and for NewsItemView. It has only the blank constructor, so its
 * fields are assigned after construction. The parcel methods write and read title, date, text and
 * source in one fixed order.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.NewsItemView;

import java.util.Date;

/**
 * A plain news item: title, time, preview text and source name. The id is the article's URL,
 * which NewsItemView opens.
 */
public class NewsInfo extends InfoData {

    public String title;
    public Date date;
    public String text;
    public String source;

    /**
     * A blank constructor needed for parcel support.
     */
    public NewsInfo() {
    }

    public ItemView makeItemView(Context ctx) {
        return new NewsItemView(ctx, this);
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // readExtrasFromParcel reads in this same order; changing one side alone misaligns
        // everything after it.
        parcel.writeString(title);
        // The date must be non-null, or getTime throws.
        parcel.writeLong(date.getTime());
        parcel.writeString(text);
        parcel.writeString(source);
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        title = parcel.readString();
        date = new Date(parcel.readLong());
        text = parcel.readString();
        source = parcel.readString();
    }
}
