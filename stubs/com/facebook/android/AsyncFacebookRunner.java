// Stand-in for Facebook's old Android SDK (com.facebook.android.AsyncFacebookRunner): runs calls to
// the REST API on a background thread and hands the answer text to the listener.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncFacebookRunner {

    private static final String REST_URL = "https://api.facebook.com/restserver.php";

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onFileNotFoundException(FileNotFoundException e);

        void onMalformedURLException(MalformedURLException e);

        void onFacebookError(FacebookError e);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    /**
     * POSTs the parameters (with the session's access_token and format=json) to the REST endpoint.
     */
    public void request(final Bundle parameters, final RequestListener listener) {
        // Any parameters are sent, with or without a "method" key; the SDK's request(Bundle)
        // throws IllegalArgumentException when "method" is missing.
        new Thread() {
            public void run() {
                try {
                    StringBuilder form = new StringBuilder("format=json");
                    if (facebook.getAccessToken() != null) {
                        form.append("&access_token=").append(URLEncoder.encode(facebook.getAccessToken(), "UTF-8"));
                    }
                    for (String key : parameters.keySet()) {
                        form.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
                    }
                    listener.onComplete(post(Config.serviceUrl(REST_URL), form.toString()));
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e);
                } catch (IOException e) {
                    listener.onIOException(e);
                }
            }
        }.start();
    }

    /**
     * Ends the session here and forgets the stored one, then expires it on the REST endpoint
     * (auth.expireSession) and hands that answer to the listener.
     */
    public void logout(Context context, RequestListener listener) {
        Bundle parameters = new Bundle();
        parameters.putString("method", "auth.expireSession");
        parameters.putString("access_token", facebook.getAccessToken());
        // This stub clears no cookies but wipes SessionStore; the SDK's logout clears the web
        // view's cookies and leaves stored sessions to the app.
        facebook.setAccessToken(null);
        facebook.setAccessExpires(0);
        SessionStore.clear(context);
        request(parameters, listener);
    }

    private static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // A 404 answer throws FileNotFoundException here.
            return Util.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
