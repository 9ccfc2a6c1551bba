/*
 * Groups one place's current condition with its list of forecast days. WeatherInfo compares,
 * writes and rebuilds these two parts when it stores the weather in a parcel.
 */
package com.larvalabs.slidescreen.data.weather;

import java.util.ArrayList;

/**
 * The weather for one place: the current condition (null until set) and the forecast days in
 * order, today first.
 */
public class WeatherSet {

    private WeatherCurrentCondition weatherCurrentCondition;
    /**
     * Starts empty and is never replaced, so callers can append to it without a null check.
     * WeatherInfo.readExtrasFromParcel relies on this when it adds each day it reads.
     */
    private ArrayList<WeatherForecastCondition> weatherForecastConditions = new ArrayList<WeatherForecastCondition>();

    public WeatherCurrentCondition getWeatherCurrentCondition() {
        return weatherCurrentCondition;
    }

    public void setWeatherCurrentCondition(WeatherCurrentCondition weatherCurrentCondition) {
        this.weatherCurrentCondition = weatherCurrentCondition;
    }

    /**
     * The list itself, not a copy: a parser adds the forecast days to it.
     */
    public ArrayList<WeatherForecastCondition> getWeatherForecastConditions() {
        return weatherForecastConditions;
    }
}
