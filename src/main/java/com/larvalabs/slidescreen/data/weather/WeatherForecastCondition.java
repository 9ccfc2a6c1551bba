/*
 * Holds one forecast day as a weekday label, the condition words and optional minimum and maximum
 * temperatures, each filled through a setter (WeatherInfo does this when it reads a parcel).
 * isChanceOfRain reads only the condition words, so it works whether or not the temperatures were
 * given.
 */
package com.larvalabs.slidescreen.data.weather;

/**
 * One day of the forecast. Temperatures are in Celsius; null when the feed gave none.
 */
public class WeatherForecastCondition {

    private String dayofWeek;
    private String condition;
    /**
     * Boxed Integers, so a missing temperature stays null instead of reading as 0 degrees.
     */
    private Integer tempMinCelsius;
    private Integer tempMaxCelsius;

    public String getDayofWeek() {
        return dayofWeek;
    }

    public void setDayofWeek(String dayofWeek) {
        this.dayofWeek = dayofWeek;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Integer getTempMinCelsius() {
        return tempMinCelsius;
    }

    public void setTempMinCelsius(Integer tempMinCelsius) {
        this.tempMinCelsius = tempMinCelsius;
    }

    public Integer getTempMaxCelsius() {
        return tempMaxCelsius;
    }

    public void setTempMaxCelsius(Integer tempMaxCelsius) {
        this.tempMaxCelsius = tempMaxCelsius;
    }

    /**
     * True when the condition words mention rain, showers or storms ("Chance of Rain",
     * "Scattered Showers", "Chance of TStorm").
     */
    public boolean isChanceOfRain() {
        if (condition == null) {
            return false;
        }
        // Lower-casing makes the match ignore case, so "TStorm" becomes "tstorm" and still
        // contains "storm".
        String c = condition.toLowerCase();
        return c.contains("rain") || c.contains("shower") || c.contains("storm");
    }
}
