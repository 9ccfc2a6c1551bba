// Stand-in for the sample helper of Facebook's old Android SDK (com.facebook.android.BaseRequestListener):
// logs the failures and leaves onComplete to the subclass.
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    public void onIOException(IOException e) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onFileNotFoundException(FileNotFoundException e) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onMalformedURLException(MalformedURLException e) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onFacebookError(FacebookError e) {
        Log.e("Facebook", e.getMessage(), e);
    }
}
