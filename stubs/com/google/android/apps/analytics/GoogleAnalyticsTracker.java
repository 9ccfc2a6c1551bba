// Stand-in for the Google Analytics for Android SDK's GoogleAnalyticsTracker. It records and
// sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
    }

    public void trackPageView(String pageUrl) {
    }

    public void dispatch() {
    }
}
