/*
 * Holds one social feed post (author, time, text, profile picture, link and HTML body), builds its
 * list view, and carries these extra fields through a Parcel after the base fields that InfoData
 * writes. Its mini reader getters map the author to the title, the HTML to the body and the
 * permalink to the full link. Change detection looks only at the HTML.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.FacebookItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.Date;

public class FacebookInfo extends InfoData {

    public String actorName;
    public Date date;
    public String text;
    public String profileImageUrl;
    public String permalink;
    public String html;

    /**
     * A blank constructor needed for parcel support.
     */
    public FacebookInfo() {
    }

    public FacebookInfo(String id, long priority, String intentID, String actorName, Date date, String text,
                        String profileImageUrl, String permalink, String html) {
        super(id, priority, intentID);
        this.actorName = actorName;
        this.date = date;
        this.text = text;
        this.profileImageUrl = profileImageUrl;
        this.permalink = permalink;
        this.html = html;
    }

    public ItemView makeItemView(Context ctx) {
        return new FacebookItemView(ctx, this);
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // Fields are written and read in the same order; changing one side without the other
        // shifts every later value.
        parcel.writeString(actorName);
        // The date goes out as epoch milliseconds, so it must be set before writing.
        parcel.writeLong(date.getTime());
        parcel.writeString(text);
        parcel.writeString(profileImageUrl);
        parcel.writeString(permalink);
        parcel.writeString(html);
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        actorName = parcel.readString();
        date = new Date(parcel.readLong());
        text = parcel.readString();
        profileImageUrl = parcel.readString();
        permalink = parcel.readString();
        html = parcel.readString();
    }

    @Override
    public boolean identical(InfoData otherData) {
        // InfoData.equals calls this only after the ids match; the cast assumes the other item is
        // of this class.
        FacebookInfo fbData = (FacebookInfo) otherData;
        if (html != null) {
            return html.equals(fbData.html);
        }
        // An item without HTML never counts as unchanged, not even against a copy of itself.
        return false;
    }

    public String getMiniReaderTitle() {
        return actorName;
    }

    @Override
    public String getHeaderImageURL() {
        return this.profileImageUrl;
    }

    public String getMiniReaderSubtitle() {
        // An empty string rather than null, so a subtitle value is always present.
        return "";
    }

    public String getMiniReaderFullURL() {
        return permalink;
    }

    public String getMiniReaderText() {
        return html;
    }

    public static void main(String[] args) {
    }

}
