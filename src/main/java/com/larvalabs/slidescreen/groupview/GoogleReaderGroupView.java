/*
 * Shows reader entries in a group and, when one is marked read, records that in the local database
 * and then tells the remote reader service from a background task. Both steps are skipped when the
 * user's preference for marking on the service is off, and only a debug line is written.
 */
package com.larvalabs.slidescreen.groupview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.service.GoogleReaderUtils;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.util.Util;

import java.util.Arrays;

/**
 * A special kind of {@link GroupView} for Google Reader things.
 */
public class GoogleReaderGroupView extends GroupView<GoogleReaderInfo> {

    public GoogleReaderGroupView(Context context, Database database, Class infoClass, String displayName, int groupImageDimen, int groupImageColor, int groupImageRid, boolean readable, boolean crawlable, Intent mainIntent, String settingsID) {
        // The superclass takes settingsID before mainIntent, the reverse of this constructor's
        // parameter order.
        super(context, database, infoClass, displayName, groupImageDimen, groupImageColor, groupImageRid, readable, crawlable, settingsID, mainIntent);
    }


    public void markAsReadHandler(final GoogleReaderInfo data) {
        if (GoogleReaderService.isMarkOnServicePreferenceSet(getContext())) {
            // The local mark happens first on the calling thread, so it stands even if the remote
            // call later fails.
            database.markReadOnService(data);

            // do this in a background thread
            AsyncTask markReadTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    try {
                        // Sends a one-item list holding this entry's service id, along with the
                        // token stored for this service.
                        GoogleReaderUtils.markAsRead(database.getGoogleToken(GoogleReaderService.SERVICE_NAME), Arrays.asList(data.googleReaderId));
                    } catch (Exception e) {
                        Log.e("SlideScreen", e.getMessage(), e);
                    }
                    return null;
                }
            };
            markReadTask.execute();
        } else {
            Util.debug("SlideScreen", "Not marking item as read on service because preference is false.");
        }
    }


}
