/*
 * Holds one mail conversation summary (sender, subject, text, date, message count, account and
 * whether to show the account label), builds its list view, and writes these fields to a Parcel
 * after the base fields, reading them back in the same order.
 */
package com.larvalabs.slidescreen.info;

import android.content.Context;
import android.os.Parcel;

import com.larvalabs.slidescreen.item.GmailItemView;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.Date;

public class GmailInfo extends InfoData {
    public String sender, text, subject;
    public Date date;
    public int numMessages;
    public String account;
    public boolean showAccountLabel;

    /**
     * A blank constructor needed for parcel support.
     */
    public GmailInfo() {
    }

    @Override
    public boolean identical(InfoData otherData) {
        GmailInfo gData = (GmailInfo) otherData;
        // Only the message count decides whether an item with the same id has changed, so a new
        // subject or text with an unchanged count still counts as identical.
        return numMessages == gData.numMessages;
    }

    public GmailInfo(String id, long priority, String intentID, String sender, Date date, String text, String subject, int numMessages, String account, boolean showAccountLabel) {
        super(id, priority, intentID);
        this.sender = sender;
        this.date = date;
        this.text = text;
        this.subject = subject;
        this.numMessages = numMessages;
        this.account = account;
        this.showAccountLabel = showAccountLabel;
    }

    public ItemView makeItemView(Context ctx) {
        return new GmailItemView(ctx, this);
    }
    
    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        parcel.writeString(sender);
        // Requires a non-null date, stored as epoch milliseconds.
        parcel.writeLong(date.getTime());
        parcel.writeString(text);
        parcel.writeString(subject);
        parcel.writeInt(numMessages);
        parcel.writeString(account);
        // The boolean is stored as 1 or 0, and reading treats only 1 as true.
        parcel.writeInt(showAccountLabel ? 1 : 0);
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        sender = parcel.readString();
        date = new Date(parcel.readLong());
        text = parcel.readString();
        subject = parcel.readString();
        numMessages = parcel.readInt();
        account = parcel.readString();
        showAccountLabel = parcel.readInt() == 1;
    }

}
