package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.util.Log;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Loads the unread items of the Google account's Reader reading list, and marks items read on
 * Reader.
 */
public class GoogleReaderService extends DataService<GoogleReaderInfo> {

    public static final String SERVICE_NAME = "reader";

    public static final String GROUP_KEY = "googlereader_group";
    public static final String GROUP_NAME = "Google Reader";

    // These keys have no "_": changing them does not start a Reader update in GroupUpdateService.
    public static final String SETTING_READER_MARK_ON_SERVICE = "readerMarkReadOnService";
    public static final String SETTING_READER_MARK_READ_AUTOMATICALLY = "readerMarkReadAutomatically";
    public static final String SETTING_READER_USE_VOLUME_BUTTONS = "readerUseVolumeButtons";
    public static final String SETTING_READER_RECOLOR_CONTENT = "readerRecolorContent";
    public static final String SETTING_READER_SINGLE_COLUMN = "readerSingleColumn";

    private static final String READING_LIST_URL = GoogleReaderUtils.API_URL
            + "stream/contents/user/-/state/com.google/reading-list?xt=user/-/state/com.google/read&n="
            + Constants.MAX_ITEMS_TO_LOAD_FROM_SOURCE;

    public GoogleReaderService(Database database, Context context, UpdateFrequency updateFrequency) {
        super(database, true, GoogleReaderInfo.class, context, updateFrequency, false, 500);
    }

    @Override
    protected void updateItems() throws Exception {
        String token = getGoogleToken(SERVICE_NAME);
        // No token yet: failing keeps the stored items (replace mode would empty the group).
        if (token == null) {
            throw new IOException("No Google Reader token yet, not updating.");
        }
        JSONObject stream = new JSONObject(GoogleReaderUtils.get(READING_LIST_URL, token));
        JSONArray entries = stream.optJSONArray("items");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONArray alternate = entry.optJSONArray("alternate");
            String url = alternate != null && alternate.length() > 0 ? alternate.getJSONObject(0).optString("href", null) : null;
            // The item's web address is its id, so an item without one is left out.
            if (url == null) {
                Util.debug("SlideScreen.Service", "Reader item without a link: " + entry.optString("id"));
                continue;
            }
            long millis = entry.optLong("published") * 1000;
            if (millis == 0) {
                millis = entry.optLong("crawlTimestampMsec");
            }
            String title = entry.optString("title", null);
            if (title != null) {
                // Reader sends titles HTML-escaped.
                title = Html.fromHtml(title).toString();
            }
            JSONObject origin = entry.optJSONObject("origin");
            String source = origin != null ? origin.optString("title", "") : "";
            JSONObject body = entry.optJSONObject("content");
            if (body == null) {
                body = entry.optJSONObject("summary");
            }
            String html = body != null ? body.optString("content", "") : "";
            addItem(new GoogleReaderInfo(url, millis, null, entry.getString("id"), title, new Date(millis), source, html));
        }
    }

    @Override
    public boolean markReadOnService(List<GoogleReaderInfo> items) {
        if (!isMarkOnServicePreferenceSet(getContext())) {
            return false;
        }
        List<String> ids = new ArrayList<String>();
        for (GoogleReaderInfo item : items) {
            ids.add(item.googleReaderId);
        }
        try {
            return GoogleReaderUtils.markAsRead(getGoogleToken(SERVICE_NAME), ids);
        } catch (IOException e) {
            Log.e("SlideScreen.Service", "Could not mark items read on Reader.", e);
            return false;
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

    @Override
    public void addCustomPreferences(PreferenceScreen preferenceScreen, PreferenceManager preferenceManager, Context context) {
        addCheckBox(preferenceScreen, context, SETTING_READER_MARK_ON_SERVICE, true, "Mark Read on Reader",
                "Items marked read here are marked read on Google Reader.");
        addCheckBox(preferenceScreen, context, SETTING_READER_MARK_READ_AUTOMATICALLY, true, "Mark Read When Opened",
                "Opening an item in the reader marks it read.");
        addCheckBox(preferenceScreen, context, SETTING_READER_USE_VOLUME_BUTTONS, true, "Volume Buttons",
                "Volume buttons move to the previous and next item in the reader.");
        addCheckBox(preferenceScreen, context, SETTING_READER_RECOLOR_CONTENT, true, "Recolor Content",
                "Show items in the reader's dark colors.");
        addCheckBox(preferenceScreen, context, SETTING_READER_SINGLE_COLUMN, false, "Single Column",
                "Fit item content to the screen width.");
    }

    private static void addCheckBox(PreferenceScreen screen, Context context, String key, boolean defaultValue, String title, String summary) {
        CheckBoxPreference checkBox = new CheckBoxPreference(context);
        checkBox.setKey(key);
        checkBox.setDefaultValue(defaultValue);
        checkBox.setTitle(title);
        checkBox.setSummary(summary);
        screen.addPreference(checkBox);
    }

    public static boolean isMarkOnServicePreferenceSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTING_READER_MARK_ON_SERVICE, true);
    }

    public static boolean isMarkReadAutomaticallySet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTING_READER_MARK_READ_AUTOMATICALLY, true);
    }

    public static boolean isUseVolumeButtons(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTING_READER_USE_VOLUME_BUTTONS, true);
    }
}
