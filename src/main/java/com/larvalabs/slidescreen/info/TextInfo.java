/*
 * Holds a single line of text for TextItemView. identical compares only that text, and the parcel
 * pair writes and reads it as one string.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.TextItemView;

import java.util.Objects;

/**
 * A single line of text, e.g. the "No items." row of an empty list.
 */
public class TextInfo extends InfoData {

    public String text;

    /**
     * A blank constructor needed for parcel support.
     */
    public TextInfo() {
    }

    public TextInfo(String id, long priority, String intentID, String text) {
        super(id, priority, intentID);
        this.text = text;
    }

    public ItemView makeItemView(Context ctx) {
        return new TextItemView(ctx, this);
    }

    @Override
    public boolean identical(InfoData otherData) {
        // Null-safe: two items with null text count as identical. A non-TextInfo argument throws
        // ClassCastException.
        return Objects.equals(text, ((TextInfo) otherData).text);
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // The only field stored in the parcel; readExtrasFromParcel reads it back with one
        // readString.
        parcel.writeString(text);
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        text = parcel.readString();
    }
}
