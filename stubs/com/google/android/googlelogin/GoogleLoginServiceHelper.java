// Stand-in for the Android 1.x Google login service helper. No login service is present here:
// getCredentials does nothing, so no result comes back to the activity.
package com.google.android.googlelogin;

import android.app.Activity;
import android.os.Bundle;

public class GoogleLoginServiceHelper {

    public static void getCredentials(Activity activity, int requestCode, Bundle extras,
                                      boolean requireGoogle, String service, boolean promptUser) {
    }
}
