package com.larvalabs.slidescreen.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.util.Util;

import java.util.Date;

/**
 * Reports the unread inbox conversations of each Google account from the Gmail app's provider.
 * It runs in replace mode as a local service and keeps at most 200 items.
 */
public class GmailService extends DataService<GmailInfo> {

    private static final Uri GMAIL_URI = Uri.parse("content://gmail-ls");
    private static final Uri CONVERSATIONS_URI = Uri.parse("content://gmail-ls/conversations");
    // The provider reads its selection as a Gmail search: inbox and unread.
    private static final String UNREAD_INBOX_SEARCH = "label:^i label:^u";
    private static final String[] PROJECTION = new String[] {"_id", "subject", "snippet", "fromAddress", "date", "numMessages"};

    public GmailService(Database database, Context context, UpdateFrequency updateFrequencyMillis) {
        super(database, true, GmailInfo.class, context, updateFrequencyMillis, true, 200);
    }

    @Override
    protected void updateItems() {
        String[] accounts = getGoogleAccounts();
        if (accounts == null || accounts.length == 0) {
            Util.debug("SlideScreen.Service", "No Google accounts, no Gmail conversations.");
            return;
        }
        // The account is only worth showing when there is more than one.
        boolean showAccountLabel = accounts.length > 1;
        ContentResolver resolver = getContext().getContentResolver();
        for (String account : accounts) {
            Uri uri = CONVERSATIONS_URI.buildUpon().appendPath(account).build();
            Cursor cursor = resolver.query(uri, PROJECTION, UNREAD_INBOX_SEARCH, null, null);
            if (cursor == null) {
                Util.debug("SlideScreen.Service", "No Gmail provider for " + account);
                continue;
            }
            Util.debug("SlideScreen.Service", "There are " + cursor.getCount() + " unread conversations for " + account);
            try {
                while (cursor.moveToNext()) {
                    String conversationId = cursor.getString(cursor.getColumnIndex("_id"));
                    String subject = cursor.getString(cursor.getColumnIndex("subject"));
                    String snippet = cursor.getString(cursor.getColumnIndex("snippet"));
                    String from = cursor.getString(cursor.getColumnIndex("fromAddress"));
                    Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
                    int numMessages = cursor.getInt(cursor.getColumnIndex("numMessages"));
                    // Conversation ids are per account, so the item id carries the account; the
                    // intent id is the conversation id.
                    addItem(new GmailInfo(account + "/" + conversationId, date.getTime(), conversationId, senderName(from), date,
                            snippet != null ? snippet : "", subject != null ? subject : "", numMessages, account, showAccountLabel));
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The display name of the first sender, else its address, e.g. "Fred Smith <fred@example.com>"
     * gives "Fred Smith".
     */
    private static String senderName(String from) {
        if (from == null) {
            return "";
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(from);
        if (tokens.length > 0) {
            String name = tokens[0].getName();
            if (name != null && name.trim().length() > 0) {
                return name.trim();
            }
            String address = tokens[0].getAddress();
            if (address != null && address.trim().length() > 0) {
                return address.trim();
            }
        }
        return from.trim();
    }

    @Override
    public Uri getContentProviderUriToObserve() {
        return GMAIL_URI;
    }

    /**
     * The Gmail app, else any e-mail app.
     */
    public static Intent[] getIntents() {
        Intent gmail = new Intent(Intent.ACTION_MAIN);
        gmail.addCategory(Intent.CATEGORY_LAUNCHER);
        gmail.setPackage("com.google.android.gm");
        Intent email = new Intent(Intent.ACTION_MAIN);
        email.addCategory(Intent.CATEGORY_APP_EMAIL);
        return new Intent[] {gmail, email};
    }

    /**
     * Composes a new message.
     */
    public static Intent getLongPressIntent() {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    }

}
