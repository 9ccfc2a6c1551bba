/*
 * Holds one tweet for TwitterItemView and the mini reader. identical compares the four tweet
 * fields, and the parcel pair writes and reads them in a fixed order. The getMiniReader methods
 * and getHeaderImageURL hand the reader its title, body and header image.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.TwitterItemView;

import java.util.Date;
import java.util.Objects;

/**
 * A tweet. title is the author's screen name; the reader shows text under it with the profile
 * image.
 */
public class TwitterInfo extends InfoData {

    public String title;
    public Date date;
    public String text;
    public String profileImageUrl;

    /**
     * A blank constructor needed for parcel support.
     */
    public TwitterInfo() {
    }

    public TwitterInfo(String id, long priority, String intentID, String title, Date date, String text,
                       String profileImageUrl) {
        super(id, priority, intentID);
        this.title = title;
        this.date = date;
        this.text = text;
        this.profileImageUrl = profileImageUrl;
    }

    public ItemView makeItemView(Context ctx) {
        return new TwitterItemView(ctx, this);
    }

    @Override
    public boolean identical(InfoData otherData) {
        // The cast throws ClassCastException if the other item is not a TwitterInfo.
        TwitterInfo other = (TwitterInfo) otherData;
        // A changed profile image URL alone makes the items differ.
        return Objects.equals(title, other.title) && Objects.equals(date, other.date)
                && Objects.equals(text, other.text) && Objects.equals(profileImageUrl, other.profileImageUrl);
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // Title, date, text, image URL: readExtrasFromParcel depends on this exact order.
        parcel.writeString(title);
        // The date must be non-null, or getTime throws.
        parcel.writeLong(date.getTime());
        parcel.writeString(text);
        parcel.writeString(profileImageUrl);
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        title = parcel.readString();
        // The long is epoch milliseconds, so the exact posting time survives the round trip.
        date = new Date(parcel.readLong());
        text = parcel.readString();
        profileImageUrl = parcel.readString();
    }

    public String getMiniReaderTitle() {
        return title;
    }

    public String getMiniReaderSubtitle() {
        // Empty rather than null, so the reader shows no subtitle line without a null check.
        return "";
    }

    public String getMiniReaderText() {
        return text;
    }

    @Override
    public String getHeaderImageURL() {
        // The author's profile image serves as the reader's header image.
        return profileImageUrl;
    }
}
