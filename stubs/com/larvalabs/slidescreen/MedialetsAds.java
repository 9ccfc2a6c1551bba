// Stand-in for the wrapper around the Medialets ad network SDK. It shows no ads: every call does
// nothing and the given views stay as they are.
package com.larvalabs.slidescreen;

import android.app.Activity;
import android.view.View;

public class MedialetsAds {

    public void initialize(View adView, View houseAdView, Activity activity) {
    }

    public void start(Activity activity) {
    }

    public void stop() {
    }

    public void pause() {
    }

    public void resume(Activity activity) {
    }

    public void destroy() {
    }
}
