/*
 * Reads every row of the phone's call log through the content resolver and hands each new missed
 * call to the base service with addItem, as a CallInfo keyed by the log row's id.
 * DataService.runUpdate clears its item list, then calls updateItems on a worker thread and
 * returns a copy of what was added.
 */
package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.util.Util;

import java.util.Calendar;
import java.util.Date;

public class CallService extends DataService<CallInfo> {

    public static final String VOICEMAIL_ID = "*VOICEMAIL*";

    public CallService(Database database, Context context, UpdateFrequency updateFrequencyMillis) {
        // Passes replace mode and local-service mode on, with a cap of 200 items; local mode keeps
        // the update-frequency list out of this group's preference screen.
        super(database, true, CallInfo.class, context, updateFrequencyMillis, true, 200);
    }

    @Override
    public void updateItems() {
        String[] projection = new String[] {
            "_ID"
        };
        // The null projection and selection return all columns of every call-log row.
        Cursor callCursor = getContext().getContentResolver().query(
                getContentProviderUriToObserve(), null, null, null, null);
        String[] columns = callCursor.getColumnNames();
        for (String col : columns) {
        }
        int callCount = callCursor.getCount();
        Util.debug("SlideScreen.Service", "There are " + callCount + " call events in the result.");
        callCursor.moveToFirst();
        int count = 0;
        Calendar nowPlus24Hours = Calendar.getInstance();
        nowPlus24Hours.add(Calendar.HOUR_OF_DAY, 24);

        try {
            // On an empty log, moveToFirst leaves the cursor after the last row, so the loop body
            // never runs.
            while (!callCursor.isAfterLast()) {
                String id = callCursor.getString(callCursor.getColumnIndex("_ID"));
                int newCall = callCursor.getInt(callCursor.getColumnIndex("new"));
                int type = callCursor.getInt(callCursor.getColumnIndex("type"));
                String number = callCursor.getString(callCursor.getColumnIndex("number"));
                Date date = new Date(callCursor.getLong(callCursor.getColumnIndex("date")));
                String contactName = callCursor.getString(callCursor.getColumnIndex("name"));
                // Only new missed calls (type 3) are reported
                if (type == 3 && newCall == 1) {
                    // report from contactname if exists, otherwise report number
                    String viewAddress = number.trim();
                        // A cached contact name replaces the trimmed number for display, while the
                        // number is still kept as the last CallInfo argument.
                        if (contactName != null) {
                            viewAddress = contactName.trim();
                        }

                        Util.debug("SlideScreen.Service", "Call: from " + contactName + " at: " + date);
                        CallInfo callInfo = new CallInfo(id, date.getTime(), null, viewAddress, date, number.trim());
                        addItem(callInfo);
                        count++;
                }
                callCursor.moveToNext();
            }
        } finally {
            // Closing in finally releases the cursor even when a column read throws.
            callCursor.close();
        }
    }

    @Override
    public Uri getContentProviderUriToObserve() {
        return CallLog.Calls.CONTENT_URI;
    }

    public static Intent getIntent() {
        // Tapping the group opens the call button action; a long press opens the voice command
        // action.
        return new Intent(Intent.ACTION_CALL_BUTTON);
    }

    public static Intent getLongPressIntent() {
        return new Intent(Intent.ACTION_VOICE_COMMAND);
    }


}
