package com.larvalabs.slidescreen.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;
import java.util.HashMap;

/**
 * Reports unread messages of the SMS inbox. It runs in replace mode as a local service, so a
 * message read elsewhere leaves the group on the next update. Keeps at most 200 items.
 */
public class SMSService extends DataService<SenderTimeandTextInfo> {

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");

    public SMSService(Database database, Context context, UpdateFrequency updateFrequencyMillis) {
        super(database, true, SenderTimeandTextInfo.class, context, updateFrequencyMillis, true, 200);
    }

    @Override
    protected void updateItems() {
        ContentResolver resolver = getContext().getContentResolver();
        String[] projection = new String[] {"_id", "thread_id", "address", "date", "body"};
        Cursor cursor = resolver.query(INBOX_URI, projection, "read = ?", new String[] {"0"}, "date DESC");
        if (cursor == null) {
            Util.debug("SlideScreen.Service", "No SMS provider.");
            return;
        }
        Util.debug("SlideScreen.Service", "There are " + cursor.getCount() + " unread messages.");
        // Several messages from one address need one contact lookup.
        HashMap<String, String> senders = new HashMap<String, String>();
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                if (address == null) {
                    address = "";
                }
                String sender = senders.get(address);
                if (sender == null) {
                    sender = lookupSender(resolver, address);
                    senders.put(address, sender);
                }
                // The thread id is the intent id, so the item opens its conversation.
                addItem(new SenderTimeandTextInfo(id, date.getTime(), threadId, sender, date, body != null ? body : ""));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The contact's name for this address, or the address itself when no contact has it.
     */
    private static String lookupSender(ContentResolver resolver, String address) {
        if (address.length() == 0) {
            return address;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        Cursor cursor = resolver.query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return address;
        }
        try {
            if (cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && name.trim().length() > 0) {
                    return name.trim();
                }
            }
        } finally {
            cursor.close();
        }
        return address;
    }

    @Override
    public Uri getContentProviderUriToObserve() {
        return SMS_URI;
    }

    /**
     * Opens the messaging app.
     */
    public static Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setType("vnd.android-dir/mms-sms");
        return intent;
    }

    /**
     * Starts a new message.
     */
    public static Intent getLongPressIntent() {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    }

}
