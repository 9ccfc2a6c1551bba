/*
 * Sets up a text preference for the weather location. The constructor fixes its key, default,
 * title and dialog texts, then fills the summary from the stored value. setCustomSummary lets
 * other code replace that summary later.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.larvalabs.slidescreen.preference.PreferencesActivity;

/**
 * Text entry for the weather location (a place name such as "New York, NY"), stored under
 * PreferencesActivity.SETTING_WEATHER_LOCATIONNAME. The summary shows the current location.
 */
public class WeatherPreference extends EditTextPreference {

    public WeatherPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKey(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME);
        setDefaultValue(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT);
        setTitle("Location");
        setDialogTitle("Weather Location");
        setDialogMessage("Enter a city, for example \"" + PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT + "\".");
        // The summary is read from the default shared preferences at construction, so it shows the
        // value saved so far. With nothing saved, it shows the same default that setDefaultValue
        // declares.
        setCustomSummary(PreferenceManager.getDefaultSharedPreferences(context).getString(
                PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT));
    }

    /**
     * Shows the text (a location, or a note such as the GPS lookup in progress) as the summary.
     */
    public void setCustomSummary(String summary) {
        setSummary(summary);
    }
}
