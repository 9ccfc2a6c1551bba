/*
 * Launches activities from a context without letting a missing handler crash the caller.
 */
package com.larvalabs.slidescreen.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class IntentUtil {

    /**
     * Starts the intent's activity, or shows a toast when no activity handles it.
     */
    public static void launchIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Util.debug("No activity for " + intent);
            Toast.makeText(context, "No application can do this.", Toast.LENGTH_SHORT).show();
        }
    }
}
