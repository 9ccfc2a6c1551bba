package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.Util;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Loads the home timeline of the signed-in Twitter account, signed with OAuth 1.0a using the
 * access token and secret that the settings' Twitter login stores.
 */
public class TwitterService extends DataService<TwitterInfo> {

    // Placeholders: the application's keys registered with Twitter.
    public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Keyed like getPreferenceKey, so storing them starts a Twitter update.
     */
    public static final String SETTING_TOKEN = TwitterInfo.class.getName() + "_oauthToken";
    public static final String SETTING_SECRET = TwitterInfo.class.getName() + "_oauthSecret";

    public static final String GROUP_KEY = "twitter_group";
    public static final String GROUP_NAME = "Twitter";

    private static final String TIMELINE_URL = "https://api.twitter.com/1/statuses/home_timeline.json?count="
            + Constants.MAX_ITEMS_TO_LOAD_FROM_SOURCE;

    public TwitterService(Database database, Context context, UpdateFrequency updateFrequency) {
        super(database, true, TwitterInfo.class, context, updateFrequency, false, 500);
    }

    @Override
    protected void updateItems() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String token = preferences.getString(SETTING_TOKEN, null);
        String secret = preferences.getString(SETTING_SECRET, null);
        if (token == null || secret == null) {
            // Not logged in: one item that opens this group's settings.
            Date now = new Date();
            addItem(new TwitterInfo("*SETTINGSNEEDED*_" + getPreferencesGroupName(), now.getTime(), null,
                    "** Please Log In **", now, "Press here to log into Twitter", null));
            return;
        }
        OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        consumer.setTokenWithSecret(token, secret);
        HttpURLConnection connection = (HttpURLConnection) new URL(Config.serviceUrl(TIMELINE_URL)).openConnection();
        String response;
        try {
            consumer.sign(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Twitter timeline request failed with HTTP " + connection.getResponseCode());
            }
            response = Util.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        // Twitter's dates look like "Wed Aug 27 13:08:45 +0000 2008".
        SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.US);
        JSONArray statuses = new JSONArray(response);
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            JSONObject user = status.optJSONObject("user");
            String screenName = user != null ? user.optString("screen_name", null) : null;
            if (screenName == null) {
                Util.debug("SlideScreen.Service", "Skipping tweet without a user.");
                continue;
            }
            Date date = dateFormat.parse(status.getString("created_at"));
            // The tweet's web address is its id.
            String id = "http://twitter.com/" + screenName + "/status/" + status.optString("id_str", status.optString("id"));
            addItem(new TwitterInfo(id, date.getTime(), null, screenName, date, status.optString("text", ""),
                    user.optString("profile_image_url", null)));
        }
    }

    @Override
    public String getPreferencesGroupName() {
        return GROUP_NAME;
    }

    @Override
    public String getPreferencesGroupKey() {
        return GROUP_KEY;
    }

    /**
     * The Twitter app first, then the mobile site in a browser.
     */
    public static Intent[] getIntents() {
        Intent app = new Intent(Intent.ACTION_MAIN);
        app.addCategory(Intent.CATEGORY_LAUNCHER);
        app.setPackage("com.twitter.android");
        return new Intent[] { app, new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.twitter.com")) };
    }

    /**
     * Long press writes a new tweet in the Twitter app.
     */
    public static Intent getLongPressIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("com.twitter.android");
        return intent;
    }
}
