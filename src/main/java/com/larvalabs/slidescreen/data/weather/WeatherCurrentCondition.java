/*
 * Mutable bean filled field by field through its setters and read back through its getters. Both
 * temperatures are stored as given, with no conversion between them, and values never set stay
 * null and 0.
 */
package com.larvalabs.slidescreen.data.weather;

/**
 * The current weather: the condition words (e.g. "Partly Cloudy") and the temperature in both
 * units, as the weather feed reports them.
 */
public class WeatherCurrentCondition {

    private String condition;
    private int tempCelcius;
    private int tempFahrenheit;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public int getTempCelcius() {
        return tempCelcius;
    }

    public void setTempCelcius(int tempCelcius) {
        this.tempCelcius = tempCelcius;
    }

    public int getTempFahrenheit() {
        return tempFahrenheit;
    }

    public void setTempFahrenheit(int tempFahrenheit) {
        this.tempFahrenheit = tempFahrenheit;
    }
}
