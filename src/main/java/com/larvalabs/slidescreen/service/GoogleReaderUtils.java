package com.larvalabs.slidescreen.service;

import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Calls to Google Reader's API, authorized with the account's "reader" token.
 */
public class GoogleReaderUtils {

    static final String API_URL = "http://www.google.com/reader/api/0/";
    private static final String STATE_READ = "user/-/state/com.google/read";

    /**
     * Marks the items with these Reader ids read on Reader, in one edit-tag request.
     *
     * @return true when Reader answered OK.
     */
    public static boolean markAsRead(String token, List<String> googleReaderIds) throws IOException {
        if (token == null) {
            Util.debug("SlideScreen.Service", "No Reader token, not marking items read.");
            return false;
        }
        if (googleReaderIds.isEmpty()) {
            return true;
        }
        // Edits need a short-lived action token besides the auth token.
        String actionToken = get(API_URL + "token", token).trim();
        StringBuilder form = new StringBuilder("a=").append(URLEncoder.encode(STATE_READ, "UTF-8"));
        for (String id : googleReaderIds) {
            form.append("&i=").append(URLEncoder.encode(id, "UTF-8"));
        }
        form.append("&T=").append(URLEncoder.encode(actionToken, "UTF-8"));
        String answer = post(API_URL + "edit-tag", token, form.toString());
        Util.debug("SlideScreen.Service", "Reader edit-tag answered " + answer.trim());
        return answer.trim().equals("OK");
    }

    static String get(String url, String token) throws IOException {
        return request(url, token, null);
    }

    private static String post(String url, String token, String form) throws IOException {
        return request(url, token, form);
    }

    private static String request(String url, String token, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Config.serviceUrl(url)).openConnection();
        try {
            connection.setRequestProperty("Authorization", "GoogleLogin auth=" + token);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Reader request failed with HTTP " + connection.getResponseCode());
            }
            return Util.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
