/*
 * Wraps a WeatherSet so the weather can be stored like any other item. identical walks the current
 * condition and then each forecast day to decide whether anything changed. The parcel methods
 * write the same parts as flagged, counted records, and readExtrasFromParcel builds a new
 * WeatherSet from them. Nullable parts, the current condition and each day's temperatures, are
 * written as a 1/0 flag followed by the value only when it is present.
 */
package com.larvalabs.slidescreen.info;

import android.os.Parcel;

import com.larvalabs.slidescreen.data.weather.WeatherCurrentCondition;
import com.larvalabs.slidescreen.data.weather.WeatherForecastCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The stored weather. There is only ever one such item, under a fixed id. It has no group and no
 * item view; the status bar reads weatherSet.
 */
public class WeatherInfo extends InfoData {

    /**
     * Every instance built from a WeatherSet gets this same id, so each new weather item has the
     * id of the one it succeeds.
     */
    private static final String ID = "com.larvalabs.weatherdata";

    public WeatherSet weatherSet;

    /**
     * A blank constructor needed for parcel support.
     */
    public WeatherInfo() {
    }

    public WeatherInfo(WeatherSet weatherSet) {
        // The priority is the creation time in milliseconds, so newer weather has a higher value.
        super(ID, System.currentTimeMillis(), null);
        this.weatherSet = weatherSet;
    }

    @Override
    public boolean identical(InfoData otherData) {
        // Both sides must hold a non-null weatherSet, and the cast throws for another InfoData
        // type.
        WeatherSet other = ((WeatherInfo) otherData).weatherSet;
        WeatherCurrentCondition a = weatherSet.getWeatherCurrentCondition();
        WeatherCurrentCondition b = other.getWeatherCurrentCondition();
        // Two missing current conditions match; exactly one missing means changed.
        if (a == null || b == null) {
            if (a != b) {
                return false;
            }
        } else if (!Objects.equals(a.getCondition(), b.getCondition()) || a.getTempCelcius() != b.getTempCelcius()
                || a.getTempFahrenheit() != b.getTempFahrenheit()) {
            return false;
        }
        ArrayList<WeatherForecastCondition> fa = weatherSet.getWeatherForecastConditions();
        ArrayList<WeatherForecastCondition> fb = other.getWeatherForecastConditions();
        // A different number of forecast days is a change, and it also keeps the loop below in
        // bounds for both lists.
        if (fa.size() != fb.size()) {
            return false;
        }
        for (int i = 0; i < fa.size(); i++) {
            WeatherForecastCondition x = fa.get(i);
            WeatherForecastCondition y = fb.get(i);
            if (!Objects.equals(x.getDayofWeek(), y.getDayofWeek()) || !Objects.equals(x.getCondition(), y.getCondition())
                    || !Objects.equals(x.getTempMinCelsius(), y.getTempMinCelsius())
                    || !Objects.equals(x.getTempMaxCelsius(), y.getTempMaxCelsius())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void writeExtrasToParcel(Parcel parcel, int i) {
        // weatherSet must be non-null. A 1 or 0 says whether a current condition follows.
        WeatherCurrentCondition current = weatherSet.getWeatherCurrentCondition();
        // The flag lets the reader know whether a condition follows, so a null current condition
        // round-trips as null.
        parcel.writeInt(current != null ? 1 : 0);
        if (current != null) {
            parcel.writeString(current.getCondition());
            parcel.writeInt(current.getTempCelcius());
            parcel.writeInt(current.getTempFahrenheit());
        }
        ArrayList<WeatherForecastCondition> forecasts = weatherSet.getWeatherForecastConditions();
        // With 2 forecast days the parcel holds the count 2, then for each day two strings and two
        // flagged integers.
        parcel.writeInt(forecasts.size());
        for (WeatherForecastCondition forecast : forecasts) {
            parcel.writeString(forecast.getDayofWeek());
            parcel.writeString(forecast.getCondition());
            writeInteger(parcel, forecast.getTempMinCelsius());
            writeInteger(parcel, forecast.getTempMaxCelsius());
        }
    }

    @Override
    public void readExtrasFromParcel(Parcel parcel) {
        // A fresh set for every read, so days are never appended to weather read earlier.
        weatherSet = new WeatherSet();
        // Only 1 means present; a 0 leaves the current condition null, as it was when written.
        if (parcel.readInt() == 1) {
            WeatherCurrentCondition current = new WeatherCurrentCondition();
            current.setCondition(parcel.readString());
            current.setTempCelcius(parcel.readInt());
            current.setTempFahrenheit(parcel.readInt());
            weatherSet.setWeatherCurrentCondition(current);
        }
        int count = parcel.readInt();
        for (int n = 0; n < count; n++) {
            WeatherForecastCondition forecast = new WeatherForecastCondition();
            forecast.setDayofWeek(parcel.readString());
            forecast.setCondition(parcel.readString());
            forecast.setTempMinCelsius(readInteger(parcel));
            forecast.setTempMaxCelsius(readInteger(parcel));
            // Appends to the set's own list, which the getter returns uncopied.
            weatherSet.getWeatherForecastConditions().add(forecast);
        }
    }

    /**
     * A nullable Integer: 1 and the value, or 0 for null.
     */
    private static void writeInteger(Parcel parcel, Integer value) {
        // Null writes just 0; 12 writes 1 then 12. readInteger must consume the same one or two
        // ints.
        parcel.writeInt(value != null ? 1 : 0);
        if (value != null) {
            parcel.writeInt(value);
        }
    }

    private static Integer readInteger(Parcel parcel) {
        // A flag of 0 reads no value and returns null, keeping the next field aligned.
        return parcel.readInt() == 1 ? Integer.valueOf(parcel.readInt()) : null;
    }
}
