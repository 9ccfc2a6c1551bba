package com.larvalabs.slidescreen.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.data.weather.WeatherCurrentCondition;
import com.larvalabs.slidescreen.data.weather.WeatherForecastCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.Util;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Loads the current weather and the forecast for the weather location setting from Google's
 * weather API, stored as the single WeatherInfo item that the status bar shows.
 */
public class WeatherService extends DataService<WeatherInfo> {

    private static final String WEATHER_URL = "http://www.google.com/ig/api?weather=";

    /**
     * The city that the last reply's forecast_information names, or null.
     */
    private String city;

    public WeatherService(Database database, Context context, UpdateFrequency updateFrequency) {
        super(database, true, WeatherInfo.class, context, updateFrequency, false, 1);
    }

    @Override
    protected void updateItems() throws Exception {
        String place = getPlace();
        String url = Config.serviceUrl(WEATHER_URL + URLEncoder.encode(place, "UTF-8"));
        Util.debug("SlideScreen.Service", "Loading weather for " + place);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        WeatherSet weatherSet;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Weather request failed with HTTP " + connection.getResponseCode());
            }
            weatherSet = parseWeather(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        // Without current conditions (an unknown place, for instance) the stored weather stays.
        if (weatherSet.getWeatherCurrentCondition() == null) {
            throw new IOException("No current weather conditions for " + place);
        }
        addItem(new WeatherInfo(weatherSet));
        // Fetched for the device location: the place found becomes the location name, and the
        // dummy key tells the settings screen to show it.
        if (place.startsWith(",,,") && city != null && city.length() > 0) {
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, city)
                    .putLong(PreferencesActivity.SETTING_WEATHER_DUMMY_REFRESH_WEATHER, System.currentTimeMillis()).commit();
        }
    }

    /**
     * The location name setting, or with the GPS setting the last known device location in the
     * API's ",,,latitude*1e6,longitude*1e6" form when there is one.
     */
    private String getPlace() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (preferences.getBoolean(PreferencesActivity.SETTING_WEATHER_GPS, PreferencesActivity.SETTING_WEATHER_GPS_DEFAULT)) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            try {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            } catch (SecurityException e) {
                Util.debug("SlideScreen.Service", "No location permission, using the location name.");
            }
            if (location != null) {
                return ",,," + Math.round(location.getLatitude() * 1e6) + "," + Math.round(location.getLongitude() * 1e6);
            }
        }
        return preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, PreferencesActivity.SETTING_WEATHER_LOCATIONNAME_DEFAULT);
    }

    /**
     * Reads the API's XML. Each value is the "data" attribute of its element. Forecast
     * temperatures are in the reply's unit system (unit_system "US" is Fahrenheit, "SI" Celsius)
     * and are stored in Celsius. A current temperature missing in one unit is computed from the
     * other; a forecast day without both low and high is left out.
     */
    private WeatherSet parseWeather(InputStream in) throws Exception {
        city = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        WeatherSet weatherSet = new WeatherSet();
        boolean metric = false;
        WeatherCurrentCondition current = null;
        WeatherForecastCondition forecast = null;
        String condition = null;
        Integer tempF = null, tempC = null, low = null, high = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                String data = parser.getAttributeValue(null, "data");
                if (tag.equals("current_conditions")) {
                    current = new WeatherCurrentCondition();
                    condition = null;
                    tempF = tempC = null;
                } else if (tag.equals("forecast_conditions")) {
                    forecast = new WeatherForecastCondition();
                    condition = null;
                    low = high = null;
                } else if (tag.equals("unit_system")) {
                    metric = "SI".equalsIgnoreCase(data);
                } else if (tag.equals("city")) {
                    city = data;
                } else if (tag.equals("condition")) {
                    condition = data;
                } else if (current != null) {
                    if (tag.equals("temp_f")) {
                        tempF = parseInt(data);
                    } else if (tag.equals("temp_c")) {
                        tempC = parseInt(data);
                    }
                } else if (forecast != null) {
                    if (tag.equals("day_of_week")) {
                        forecast.setDayofWeek(data);
                    } else if (tag.equals("low")) {
                        low = parseInt(data);
                    } else if (tag.equals("high")) {
                        high = parseInt(data);
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if (tag.equals("current_conditions")) {
                    if (tempF == null && tempC != null) {
                        tempF = Math.round(tempC * 9 / 5f + 32);
                    } else if (tempC == null && tempF != null) {
                        tempC = toCelsius(tempF);
                    }
                    if (tempF != null) {
                        current.setCondition(condition == null ? "" : condition);
                        current.setTempFahrenheit(tempF);
                        current.setTempCelcius(tempC);
                        weatherSet.setWeatherCurrentCondition(current);
                    }
                    current = null;
                } else if (tag.equals("forecast_conditions")) {
                    if (low != null && high != null) {
                        forecast.setCondition(condition == null ? "" : condition);
                        forecast.setTempMinCelsius(metric ? low : toCelsius(low));
                        forecast.setTempMaxCelsius(metric ? high : toCelsius(high));
                        weatherSet.getWeatherForecastConditions().add(forecast);
                    }
                    forecast = null;
                }
            }
        }
        return weatherSet;
    }

    private static Integer parseInt(String data) {
        try {
            return Integer.valueOf(data.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static int toCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
