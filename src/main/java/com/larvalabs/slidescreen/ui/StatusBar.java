/*
 * Draws a status strip with a large day-of-month, the weekday and month, the clock with AM/PM,
 * signal bars, the network name and a battery gauge. The right side shows either the current
 * temperature, a small forecast bar graph and a condition icon, or the icon of the group chosen
 * for filtering one of two Segments. Setters store new values, clear both ViewCaches and request a
 * redraw. onDraw hands the canvas to whichever cache is active, and touchDown and touchUp swap
 * that cache and the background. A tap at or right of filterIconX moves the filter to the next
 * enabled group and passes it to the Segment.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;

import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.data.weather.WeatherForecastCondition;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.drawable.BatteryLevel;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.util.CacheDrawable;
import com.larvalabs.slidescreen.util.Util;
import com.larvalabs.slidescreen.util.ViewCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Status bar showing date, time, weather, signal strength and battery.
 */
public class StatusBar extends View implements CacheDrawable {

    private Segment topSegment;
    /**
     * The topSegment group currently chosen as filter; the constructor starts it at the segment's
     * first group.
     */
    private GroupView lastTopFilter;
    private Segment bottSegment;
    /**
     * The bottSegment group currently chosen as filter; it is cycled and shown while filterMode is
     * FILTER_TOP.
     */
    private GroupView lastBottFilter;
    private SlideScreen homescreen;
    private boolean use24HourTime;
    /**
     * The clock pattern, picked once in the constructor from the system 24-hour setting.
     */
    private String timeFormatter;
    private Drawable weatherCondition;
    /**
     * Top offset in pixels of the weather condition icon: 2 on high-DPI styles, otherwise 1.
     */
    public int weatherGraphicTop;

    /**
     * Drawn under text, offset by Style.shadowOffset, as a drop shadow.
     */
    private static final int SHADOW_COLOR = Color.argb(255, 89, 89, 89);
    /**
     * Used for forecast bars of days with a chance of rain, and for the cell bars and name when
     * wifi is connected.
     */
    private static final int DARKER_BAR_COLOR = Color.argb(255, 153, 153, 153);

    public static final int FILTER_NONE = 0;
    public static final int FILTER_TOP = 1;
    public static final int FILTER_BOTTOM = 2;
    /**
     * Caps the number of forecast bars drawn and sets the space reserved for signal bars.
     */
    public static final int GRAPH_NUM_BARS = 4;

    /**
     * Patterns passed to DateFormat.format in updateTime.
     */
    private static String ampmFormatter = "a";
    private static String dowFormatter = "EEE";
    private static String monthFormatter = "MMM";
    private static String dayMonthFormatter = "dd";

    /**
     * Scaled in the constructor; the int *= float assignment truncates, so 14 at scale 1.5 becomes
     * 21.
     */
    private int bigDateLeftX = 14;
    private String dayOfMonth;
    private String month;
    private String dayOfWeek;
    private String time;
    private String ampm;
    /**
     * Set in onLayout; touches whose x is at or beyond it count as touches on the filter icon.
     */
    private int filterIconX;

    private int batteryStartX;
    private int batteryY;

    public BatteryLevel batteryLevel;
    /**
     * Degrees of difference between a forecast and now that fill a graph bar's half-height, before
     * the pixel clamp in doDraw.
     */
    public float graphBarScale = 7;

    private static final int HANDLER_WHAT_UPDATEWEATHER = 1;
    /**
     * The degree sign appended to the temperature text.
     */
    private static final char SYMBOL_DEGREE = (char) 176;

    /**
     * Trimmed, lower-cased condition text used as the key into both condition maps.
     */
    private String googleWeatherCondition;
    private HashMap<String, Integer> conditionStringToResource = new HashMap<String, Integer>();
    private HashMap<String, Integer> conditionStringToNightResource = new HashMap<String, Integer>();

    private int height;

    private String cityName = "New York";
    /**
     * Integer.MIN_VALUE means no temperature is known yet, and doDraw then draws no temperature
     * text.
     */
    private int temp = Integer.MIN_VALUE;
    private WeatherSet weatherSet;
    private boolean showTempInCelcius = false;
    private Paint graphPaint = new Paint();
    /**
     * Pixel height of signal bar i; bar counts index this array, so they must not exceed its four
     * entries.
     */
    private int[] barHeights = {
            2,4,6,8
    };
    private int batteryHeight = 9;
    /**
     * Number of cell bars to draw; negative values are drawn as zero.
     */
    private int cellSignalStrength;
    private String cellNetworkName = "";
    private int wifiSignalStrength;
    private boolean wifiConnected;
    private Paint forecastPaint = new Paint();

    private int filterMode = FILTER_NONE;
    /**
     * Offset added to the battery's x position, which otherwise starts at ampmX.
     */
    private int batteryAdjustX = 0;
    private DateFormat dateFormat = new DateFormat();

    /**
     * The rendering used while pressed; offCache is the one used otherwise, and cache points at
     * whichever is active.
     */
    private ViewCache onCache;
    private ViewCache offCache;
    private ViewCache cache;
    /**
     * True from 07:00 through 18:59, as set by updateTime; it selects the day or night condition
     * icons.
     */
    private boolean isDay;

    /**
     * Each Segment must contain at least one group, since the first group of each is read here.
     */
    public StatusBar(Context context, Segment top, Segment bottom, WeatherSet weatherSet, SlideScreen slideScreen) {
        super(context);
        this.onCache = new ViewCache();
        this.offCache = new ViewCache();
        this.cache = offCache;
        this.topSegment = top;
        this.lastTopFilter = topSegment.getAllGroups().get(0);
        this.bottSegment = bottom;
        this.lastBottFilter = bottSegment.getAllGroups().get(0);
        this.homescreen = slideScreen;
        this.use24HourTime = android.text.format.DateFormat.is24HourFormat(context);
        if (use24HourTime) timeFormatter = "k:mm";
        else timeFormatter = "h:mm";

        Style style = Style.getStyle();
        // All pixel positions and sizes are designed for scale 1 and multiplied by the style's
        // scaleFactor.
        bigDateLeftX *= style.scaleFactor;
        graphBarScale *= style.scaleFactor;
        weatherGraphicTop = style.isHighDPI() ? 2 :1; 

        // Only the starting position; doDraw moves the battery each time it draws.
        batteryStartX = (int) (125 * style.scaleFactor);    // Battery start X position.
        batteryY = (int) (26 * style.scaleFactor);    // Battery Y position.

        if (style.isHighDPI()) {
            barHeights = new int[]{4,8,12,16};
        }

        batteryHeight *= style.scaleFactor;

        // City name and temperature unit come from shared preferences and are read again on each
        // weather update.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        cityName = preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, "New York, NY");
        showTempInCelcius = preferences.getBoolean(PreferencesActivity.SETTING_WEATHER_TEMP_CELCIUS, false);

        // Keys must be trimmed lower-case text, because setCondition normalizes to that form
        // before lookup. Every key has a day and a night drawable; text missing from the maps
        // gives no icon.
        conditionStringToResource.put("chance of rain", R.drawable.wthr_rain);
        conditionStringToNightResource.put("chance of rain", R.drawable.wthr_rain_night);
        conditionStringToResource.put("sunny", R.drawable.wthr_sunny);
        conditionStringToNightResource.put("sunny", R.drawable.wthr_sunny_night);
        conditionStringToResource.put("clear", R.drawable.wthr_sunny);
        conditionStringToNightResource.put("clear", R.drawable.wthr_sunny_night);
        conditionStringToResource.put("mostly sunny", R.drawable.wthr_sunny);
        conditionStringToNightResource.put("mostly sunny", R.drawable.wthr_sunny_night);
        conditionStringToResource.put("partly cloudy", R.drawable.wthr_partlycloudy);
        conditionStringToNightResource.put("partly cloudy", R.drawable.wthr_partlycloudy_night);
        conditionStringToResource.put("mostly cloudy", R.drawable.wthr_partlycloudy);
        conditionStringToNightResource.put("mostly cloudy", R.drawable.wthr_partlycloudy_night);

        conditionStringToResource.put("chance of storm", R.drawable.wthr_rain);
        conditionStringToNightResource.put("chance of storm", R.drawable.wthr_rain_night);
        conditionStringToResource.put("rain", R.drawable.wthr_rain);
        conditionStringToNightResource.put("rain", R.drawable.wthr_rain_night);
        conditionStringToResource.put("light rain", R.drawable.wthr_rain);
        conditionStringToNightResource.put("light rain", R.drawable.wthr_rain_night);
        conditionStringToResource.put("showers", R.drawable.wthr_rain);
        conditionStringToNightResource.put("showers", R.drawable.wthr_rain_night);
        conditionStringToResource.put("chance of rain", R.drawable.wthr_rain);
        conditionStringToNightResource.put("chance of rain", R.drawable.wthr_rain_night);
        conditionStringToResource.put("chance of snow", R.drawable.wthr_snow);
        conditionStringToNightResource.put("chance of snow", R.drawable.wthr_snow_night);
        conditionStringToResource.put("cloudy", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("cloudy", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("overcast", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("overcast", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("mist", R.drawable.wthr_rain);
        conditionStringToNightResource.put("mist", R.drawable.wthr_rain_night);
        conditionStringToResource.put("storm", R.drawable.wthr_rain);
        conditionStringToNightResource.put("storm", R.drawable.wthr_rain_night);
        conditionStringToResource.put("thunderstorm", R.drawable.wthr_rain);
        conditionStringToNightResource.put("thunderstorm", R.drawable.wthr_rain_night);
        conditionStringToResource.put("chance of tstorm", R.drawable.wthr_rain);
        conditionStringToNightResource.put("chance of tstorm", R.drawable.wthr_rain_night);
        conditionStringToResource.put("sleet", R.drawable.wthr_snow);
        conditionStringToNightResource.put("sleet", R.drawable.wthr_snow_night);
        conditionStringToResource.put("snow", R.drawable.wthr_snow);
        conditionStringToNightResource.put("snow", R.drawable.wthr_snow_night);
        conditionStringToResource.put("light snow", R.drawable.wthr_snow);
        conditionStringToNightResource.put("light snow", R.drawable.wthr_snow_night);
        conditionStringToResource.put("snow showers", R.drawable.wthr_snow);
        conditionStringToNightResource.put("snow showers", R.drawable.wthr_snow_night);
        conditionStringToResource.put("blowing snow", R.drawable.wthr_snow);
        conditionStringToNightResource.put("blowing snow", R.drawable.wthr_snow_night);
        conditionStringToResource.put("icy", R.drawable.wthr_snow);
        conditionStringToNightResource.put("icy", R.drawable.wthr_snow_night);
        conditionStringToResource.put("dust", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("dust", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("fog", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("fog", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("smoke", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("smoke", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("haze", R.drawable.wthr_cloudy);
        conditionStringToNightResource.put("haze", R.drawable.wthr_cloudy_night);
        conditionStringToResource.put("flurries", R.drawable.wthr_snow);
        conditionStringToNightResource.put("flurries", R.drawable.wthr_snow_night);

        // The background's intrinsic height becomes both the minimum height and the value
        // getPreferredHeight returns.
        BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_statusbar);
        setBackgroundResource(R.drawable.bg_statusbar);
        height = bg.getIntrinsicHeight();
        setMinimumHeight(height);
        Util.debug("Status bar min height: " + height);

        // The battery drawable gets this view; verifyDrawable and scheduleDrawable below accept it
        // so it can refresh through this view.
        this.batteryLevel = new BatteryLevel(batteryStartX, batteryY, batteryHeight, this);
        // Must run before any draw, since doDraw measures the date and time strings and they are
        // null until this fills them.
        updateTime();
        if (weatherSet != null) {
            setInfoFromWeatherSet(weatherSet);
        }
    }


    /**
     * With a null set or no current condition the earlier weather values stay shown. The
     * temperature is taken in the unit the preference asks for, and the set is only kept when it
     * has a current condition, which doDraw reads.
     */
    public void setInfoFromWeatherSet(WeatherSet weatherSet) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        cityName = preferences.getString(PreferencesActivity.SETTING_WEATHER_LOCATIONNAME, "New York, NY");
        showTempInCelcius = preferences.getBoolean(PreferencesActivity.SETTING_WEATHER_TEMP_CELCIUS, false);
        if (weatherSet != null && weatherSet.getWeatherCurrentCondition() != null) {
            Util.debug("Assigning new weather values");
            if (showTempInCelcius) {
                setTemp(weatherSet.getWeatherCurrentCondition().getTempCelcius(), true);
            } else {
                setTemp(weatherSet.getWeatherCurrentCondition().getTempFahrenheit(), false);
            }
            setCondition(weatherSet.getWeatherCurrentCondition().getCondition());
            this.weatherSet = weatherSet;
        } else {
            if (weatherSet == null) Util.debug("WeatherSet was null");
            else Util.debug("Current conditions were null");
        }
    }

    public int getPreferredHeight() {
        return height;
    }

    /**
     * The unit drawn is taken from showTempInCelcius in doDraw.
     */
    public void setTemp(int temp, boolean celcius) {
        this.temp = temp;
        clearCaches();
        postInvalidate();
    }

    private String getUnitString(boolean showTempInCelcius) {
        String unitString = "F";
        if (showTempInCelcius) unitString = "C";
        return unitString;
    }

    /**
     * For example " Partly Cloudy " becomes "partly cloudy" before lookup; a null condition
     * throws. postInvalidate lets this run off the UI thread.
     */
    public void setCondition(String googleWeatherCondition) {
        this.googleWeatherCondition = googleWeatherCondition.trim().toLowerCase();
        Util.debug("Weather condition from Google: '" + googleWeatherCondition + "'");
        loadConditionDrawable();
        clearCaches();
        postInvalidate();
    }

    /**
     * Picks the day or night map from isDay, so it must be rerun when isDay changes. A condition
     * text not in the map, including a null one, sets the icon to null, and doDraw then draws no
     * icon.
     */
    private void loadConditionDrawable() {
        HashMap<String, Integer> resourceMap;
        if (isDay) {
            resourceMap = conditionStringToResource;
        } else {
            resourceMap = conditionStringToNightResource;
        }

        if (resourceMap.containsKey(googleWeatherCondition)) {
            Util.debug("Found condition graphic for google condition string.");
            weatherCondition = getResources().getDrawable(resourceMap.get(googleWeatherCondition));
        } else {
            Util.debug("Couldn't find condition in our graphics map.");
            weatherCondition = null;
        }
    }

    public int getFilterMode() {
        return filterMode;
    }

    /**
     * Advances the other segment's chosen group until it is enabled, so the icon shown matches a
     * usable filter. For groups [A disabled, B enabled] with A chosen, the index goes 0 to 1 and B
     * is chosen. If the chosen group is not in the list, indexOf gives -1 and the search starts at
     * index 0. At least one group must be enabled, or the loop never ends.
     */
    public void setFilterMode(int mode) {
        this.filterMode = mode;
        // Make sure we are using a valid filter
        if (mode == FILTER_TOP) {
            ArrayList<GroupView> groups = bottSegment.getAllGroups();
            int index = groups.indexOf(lastBottFilter);
            while (!lastBottFilter.isServiceEnabled()) {
                index = (index + 1) % groups.size();
                lastBottFilter = groups.get(index);
            }
        } else if (mode == FILTER_BOTTOM) {
            ArrayList<GroupView> groups = topSegment.getAllGroups();
            int index = groups.indexOf(lastTopFilter);
            while (!lastTopFilter.isServiceEnabled()) {
                index = (index + 1) % groups.size();
                lastTopFilter = groups.get(index);
            }
        }
    }

    /**
     * Both caches are cleared because either may be the active one on the next draw.
     */
    public void clearCaches() {
        offCache.clear();
        onCache.clear();
    }

    /**
     * Each touch state keeps its own cached rendering with its own background, so pressing does
     * not discard the normal one.
     */
    public void touchDown() {
        setBackgroundResource(R.drawable.bg_statusbar_touchdown);
        cache = onCache;
    }

    public void touchUp() {
        setBackgroundResource(R.drawable.bg_statusbar);
        cache = offCache;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing goes through the active cache, which is given this view, its size and the
        // canvas.
        cache.draw(this, getWidth(), getHeight(), canvas);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's size is always the background's intrinsic size, whatever the parent's measure
        // specs ask for.
        setMeasuredDimension(getBackground().getIntrinsicWidth(), getBackground().getIntrinsicHeight());
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Places the filter icon at the right edge, overlapping the margin by 4 scaled pixels.
        // With width 320, a 40-pixel icon, scale 1 and margin 5, this gives 320 - 36 - 5 = 279.
        filterIconX = getWidth() - (lastBottFilter.getIcon().getWidth() - (int) (4f * Style.getStyle().scaleFactor)) - Style.getStyle().globalRightMargin;
    }


    /**
     * Paints the date, time, then either the weather area or the filter icon, then the signal bars
     * and battery. Later steps reuse positions and text bounds measured earlier, so the order of
     * the blocks matters.
     */
    public void doDraw(Canvas canvas) {
        Rect bigDateBounds = new Rect();
        Rect shortDateBounds = new Rect();

        Style style = Style.getStyle();

        // Day of the month
        Style.getStyle().bigDateFont.getTextBounds(dayOfMonth, 0, dayOfMonth.length(), bigDateBounds);
        // The big date's bounds are kept and used later to center the short date and to place the
        // signal bars.
        int y = (int) (66 * style.scaleFactor);
        drawText(canvas, dayOfMonth, bigDateLeftX, y, Style.getStyle().bigDateFont, false, true, -1, SHADOW_COLOR);

        // Day of week and month
        String shortDate = dayOfWeek + " " + month;
        Style.getStyle().dowFont.getTextBounds(shortDate, 0, shortDate.length(), shortDateBounds);
        y = (int) (18 * style.scaleFactor);
        // Centers the short date over the big date and averages their left bearings. With a big
        // width of 60 and left of 2, and a short width of 40 and left of 1, it gives 14 + 10 + 1 +
        // 1 = 26.
        int shortDateStartX = bigDateLeftX + (bigDateBounds.width() - shortDateBounds.width()) / 2 + ((bigDateBounds.left + shortDateBounds.left) / 2) + 1;
        drawText(canvas, shortDate, shortDateStartX, y, Style.getStyle().dowFont, false, false, -1, SHADOW_COLOR);

        // Month
        Style.getStyle().dowFont.getTextBounds(month, 0, month.length(), shortDateBounds);
        int monthX = bigDateLeftX + bigDateBounds.left + bigDateBounds.width() - shortDateBounds.width();

        // time
        Style.getStyle().timeFont.getTextBounds(time, 0, time.length(), shortDateBounds);
        int timex = (int) (80 * style.scaleFactor);
        y = (int) (66 * style.scaleFactor);
        drawText(canvas, time, timex, y, Style.getStyle().timeFont, false, true, -1, SHADOW_COLOR);

        // ampm
        int ampmX = timex + shortDateBounds.width() + (int) (5 * style.scaleFactor);
        if (!use24HourTime) {
            Style.getStyle().AMPMFont.getTextBounds(ampm, 0, ampm.length(), shortDateBounds);
            drawText(canvas, ampm, ampmX, y, Style.getStyle().AMPMFont, false, true, Style.getStyle().grayColor, SHADOW_COLOR);
        }

        // current temperature and weather info
        if (filterMode == FILTER_NONE) {
            // The temperature and the condition icon are only drawn when no filter is active.
            int tempAndWeatherBottom = y;
            String weatherString;
            if (showTempInCelcius) {
                weatherString = Integer.toString(temp);
                weatherString += SYMBOL_DEGREE;
                weatherString += "C";
            } else {
                weatherString = Integer.toString(temp);
                weatherString += SYMBOL_DEGREE;
                weatherString += "F";
            }
            if (temp == Integer.MIN_VALUE) weatherString = "";
            Style.getStyle().weatherfont.getTextBounds(weatherString, 0, weatherString.length(), shortDateBounds);
            int tempAndGraphSpacer = (int) (5 * style.scaleFactor);
            int graphTotalWidth = ((style.graphBarWidth + style.graphSpacer) * 4);
            // Right-aligns the temperature before the space reserved for four graph bars. With
            // right 320, margin 5, bar width 4, spacer 2, text width 30 and spacer 5: 320 - 5 - 24
            // - 30 - 5 = 256.
            int weatherX = getRight() - style.globalRightMargin - graphTotalWidth - shortDateBounds.width() - tempAndGraphSpacer;
            drawText(canvas, weatherString, weatherX, tempAndWeatherBottom, Style.getStyle().weatherfont, false, true, -1, SHADOW_COLOR);
            // The graph compares forecasts in Celsius, so the current Celsius value is used
            // whatever unit is shown; it stays 0 with no weather set.
            int currentTemp = 0;
            if (weatherSet != null) {
                currentTemp = weatherSet.getWeatherCurrentCondition().getTempCelcius();
            }
            int forecastX = weatherX + shortDateBounds.width() + tempAndGraphSpacer;
            // The graph's zero line sits half the text height above the text baseline. With a
            // 20-pixel text height and graphBarScale 7, pixelsPerDegree is 10 / 7, about 1.43.
            int forecastBaseline = tempAndWeatherBottom - shortDateBounds.height()/2;
            float pixelsPerDegree = (shortDateBounds.height() / 2) / graphBarScale;
            if (weatherSet != null) {
                java.util.ArrayList<WeatherForecastCondition> allForecasts = weatherSet.getWeatherForecastConditions();
                for (int i = 0; i < allForecasts.size() && i < GRAPH_NUM_BARS; i++) {
                    WeatherForecastCondition forecast = allForecasts.get(i);
                    forecast.getDayofWeek();
                    forecast.getCondition();
                    Integer tempMin = forecast.getTempMinCelsius();
                    Integer tempMax = forecast.getTempMaxCelsius();
                    // Integer midpoint of the day's range, such as 10 + (15 - 10) / 2 = 12; a null
                    // min or max throws on unboxing.
                    int forecastAverageTemp = tempMin + (tempMax - tempMin) / 2;
                    if (forecast.isChanceOfRain()) {
                        forecastPaint.setColor(DARKER_BAR_COLOR);
                    } else {
                        forecastPaint.setColor(Color.WHITE);
                    }
                    // Days colder than now hang below the zero line and warmer days rise above it.
                    // Each bar is at least 1 pixel and at most half the text height. With now at
                    // 20, an average of 12 and 1.43 pixels per degree, 11.4 pixels is capped to
                    // 10.
                    if (forecastAverageTemp < currentTemp) {
                        float barHeight = Math.max((currentTemp - forecastAverageTemp) * pixelsPerDegree, 1);
                        if (barHeight > shortDateBounds.height() / 2) {
                            canvas.drawRect(forecastX, forecastBaseline, forecastX + style.graphBarWidth, forecastBaseline + shortDateBounds.height() / 2, forecastPaint);
                        } else {
                            canvas.drawRect(forecastX, forecastBaseline, forecastX + style.graphBarWidth, forecastBaseline + barHeight, forecastPaint);
                        }
                    } else {
                        float barHeight = Math.max((forecastAverageTemp - currentTemp) * pixelsPerDegree, 1);
                        barHeight = Math.min(shortDateBounds.height() / 2, barHeight);
                        if (barHeight > shortDateBounds.height() / 2) {
                            canvas.drawRect(forecastX, forecastBaseline - shortDateBounds.height() / 2, forecastX + style.graphBarWidth, forecastBaseline, forecastPaint);
                        } else {
                            canvas.drawRect(forecastX, forecastBaseline - barHeight, forecastX + style.graphBarWidth, forecastBaseline, forecastPaint);
                        }
                    }
                    forecastX += style.graphBarWidth + style.graphSpacer;
                }

            }

            if (weatherCondition != null) {
                // Aligned to the right edge at weatherGraphicTop and drawn at its intrinsic size.
                weatherCondition.setBounds(getWidth()-weatherCondition.getIntrinsicWidth(), weatherGraphicTop, getWidth(), weatherCondition.getIntrinsicHeight()+weatherGraphicTop);
                weatherCondition.setDither(false);
                weatherCondition.draw(canvas);
            }
        } else if (filterMode == FILTER_TOP) {
            // The top filter mode shows the bottom segment's chosen group, vertically centered at
            // filterIconX.
            Bitmap filter = lastBottFilter.getIcon();
            canvas.drawBitmap(filter, filterIconX, getHeight() / 2 - filter.getHeight() / 2, null);
        } else if (filterMode == FILTER_BOTTOM) {
            Bitmap filter = lastTopFilter.getIcon();
            canvas.drawBitmap(filter, filterIconX, getHeight() / 2 - filter.getHeight() / 2, null);
        }

        // Signal bars & cell network and battery
        int batteryPosY;
        // Without wifi only upward cell bars are drawn; with wifi, wifi bars go up and dimmer cell
        // bars hang down below them.
        if (!wifiConnected) {
            // Draw cell signal strength bars and network name
            int bars = getSignalStrengthInBars();
            int sbarx = timex + (int) (2 * style.scaleFactor);
            // The bars start just right of the time and above its baseline, measured from the big
            // date's height.
            int sbary = y - bigDateBounds.height() + (int) (10 * style.scaleFactor);
            for (int i = 0; i < bars; i++) {
                drawBar(canvas, graphPaint, sbarx, sbary, barHeights[i], -1, style.graphBarWidth);
                sbarx += style.graphBarWidth + style.graphSpacer;
            }

            // Draw cell network name
            int cellNetworkNameX = timex + (int) (2 * style.scaleFactor) + style.graphBarWidth * 4 + style.graphSpacer * (4 - 1) + (int) (4 * style.scaleFactor);
            drawText(canvas, cellNetworkName, cellNetworkNameX, sbary, Style.getStyle().networkFont, false, true, -1, SHADOW_COLOR);
            batteryPosY = sbary;

        } else {
            // There is a wifi connection, draw wifi bars upwards and darker cell bars downwards
            int sbarx = timex + (int) (2 * style.scaleFactor);
            int sbary = y - bigDateBounds.height() + (int) (8 * style.scaleFactor);
            // wifiSignalStrength is used directly as a count into barHeights, so it must be
            // between 0 and 4.
            for (int i = 0; i < wifiSignalStrength; i++) {
                drawBar(canvas, graphPaint, sbarx, sbary, barHeights[i], -1, style.graphBarWidth);
                sbarx += style.graphBarWidth + style.graphSpacer;
            }

            // Draw wifi label
            int wifiNetworkNameX = timex + (int) (2 * style.scaleFactor) + style.graphBarWidth * GRAPH_NUM_BARS + style.graphSpacer * (GRAPH_NUM_BARS - 1) + (int) (4 * style.scaleFactor);
            // Measures the month only to get a text height, which sets how far below the bars the
            // cell name goes.
            Style.getStyle().dowFont.getTextBounds(month, 0, month.length(), shortDateBounds);
            drawText(canvas, "WF", wifiNetworkNameX, sbary, Style.getStyle().networkFont, false, true, -1, SHADOW_COLOR);
            batteryPosY = sbary;

            // Draw cell signal strength bars and network name
            int bars = getSignalStrengthInBars();
            sbarx = timex + (int) (2 * style.scaleFactor);
            // Negative heights make drawBar draw downward, starting 2 pixels below the wifi bars.
            sbary += 2;
            for (int i = 0; i < bars; i++) {
                drawBar(canvas, graphPaint, sbarx, sbary, -barHeights[i], DARKER_BAR_COLOR, style.graphBarWidth);
                sbarx += style.graphBarWidth + style.graphSpacer;
            }

            drawText(canvas, cellNetworkName, wifiNetworkNameX, sbary + shortDateBounds.height(), Style.getStyle().networkFont, false, true, DARKER_BAR_COLOR, SHADOW_COLOR);
        }

        // Draw battery
        batteryLevel.setPosition(ampmX + batteryAdjustX, batteryPosY);
        batteryLevel.draw(canvas);
    }


    /**
     * Reads the current time once and formats all date and clock strings from it, so they agree.
     * An hour of 7 through 18 counts as day and 19 as night. The condition icon is reloaded
     * because day and night use different drawables. It calls invalidate, not postInvalidate, so
     * it belongs on the UI thread.
     */
    public void updateTime() {
        Calendar calendar = Calendar.getInstance();
        dayOfMonth = dateFormat.format(dayMonthFormatter, calendar).toString();
        dayOfWeek = dateFormat.format(dowFormatter, calendar).toString().toUpperCase();
        month = dateFormat.format(monthFormatter, calendar).toString().toUpperCase();
        time = dateFormat.format(timeFormatter, calendar).toString();
        ampm = dateFormat.format(ampmFormatter, calendar).toString().toUpperCase();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        if (currentHour >= 7 && currentHour <= 18) {
            isDay = true;
        } else {
            isDay = false;
        }
        loadConditionDrawable(); // Sensitive to day/night
        clearCaches();
        invalidate();
    }

    /**
     * The sign of height picks the direction: a positive height ends at y and grows upward, and
     * any other value starts at y and grows downward. At y = 30, a height of -4 fills 30 to 34.
     * The paint's color is overwritten on each call.
     */
    private void drawBar(Canvas canvas, Paint paint, int x, int y, float height, int color, int width) {
        if (height > 0) {
            paint.setColor(color);
            canvas.drawRect(x, y - height, x + width, y, paint);
        } else {
            paint.setColor(color);
            canvas.drawRect(x, y, x + width, y + (-height), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch-down is only consumed over the filter icon in a filter mode, which is what
        // lets the matching touch-up reach this view; elsewhere the View default handles it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() >= filterIconX) {
                    // touching the filter icon
                    return (filterMode != FILTER_NONE);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (event.getX() >= filterIconX) {
                    // touching the filter icon
                    if (filterMode == FILTER_NONE) {
                        Util.debug("Statusbar not in filtermode");
                        return false;
                    }

                    // Cycle filters
                    if (filterMode == FILTER_TOP) {
                        ArrayList<GroupView> groups = bottSegment.getAllGroups();
                        int index = groups.indexOf(lastBottFilter);
                        // Unlike setFilterMode, this always moves at least one step. With [A, B,
                        // C] where B is chosen and C is disabled, it skips C and lands on A. If no
                        // group is enabled, the loop never ends.
                        do {
                            index = (index+1) % groups.size();
                            lastBottFilter = groups.get(index);
                        } while (!lastBottFilter.isServiceEnabled());
                        // The Segment reports whether the filter really changed; caches are
                        // cleared and a redraw requested only then.
                        boolean change = bottSegment.setFilterGroup(lastBottFilter, homescreen.getDatabase());
                        if (change) {
                            clearCaches();
                            invalidate();
                        }
                    } else {
                        // Every mode other than FILTER_NONE and FILTER_TOP cycles the top segment
                        // here.
                        ArrayList<GroupView> groups = topSegment.getAllGroups();
                        int index = groups.indexOf(lastTopFilter);
                        do {
                            index = (index+1) % groups.size();
                            lastTopFilter = groups.get(index);
                        } while (!lastTopFilter.isServiceEnabled());
                        boolean change = topSegment.setFilterGroup(lastTopFilter, homescreen.getDatabase());
                        if (change) {
                            clearCaches();
                            invalidate();
                        }
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reports that the view paints all its pixels, so the framework need not draw what lies behind
     * it.
     */
    public boolean isOpaque() {return true;}

    /**
     * The shadow goes first so the text covers it. The passed Paint's color is changed and left at
     * the text color; a color of -1 is opaque white. Centering shifts x left by half the measured
     * width.
     */
    private void drawText(Canvas canvas, String text, int x, int y, Paint paint, boolean centered, boolean drawShadow, int color, int shadowColor) {
        // this is only accurate for upright text
        int px = x;
        if (centered) {
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);
            px = x - bounds.width() / 2;
        }
        if (drawShadow) {
            paint.setColor(shadowColor);
            canvas.drawText(text, px + Style.getStyle().shadowOffset, y + Style.getStyle().shadowOffset, paint);
        }
        paint.setColor(color);
        canvas.drawText(text, px, y, paint);
    }

    public GroupView getLastBottFilterGroup() {
        return lastBottFilter;
    }

    public GroupView getLastTopFilter() {
        return lastTopFilter;
    }

    public int getCellSignalStrength() {
        return cellSignalStrength;
    }

    public void setCellSignalStrength(int level) {
        cellSignalStrength = level;
        clearCaches();
        this.invalidate();
    }

    private int getSignalStrengthInBars() {
        // Clamps negative levels to zero so the bar loop draws nothing.
        return cellSignalStrength < 0 ? 0 : cellSignalStrength;
    }

    public String getCellNetworkName() {
        return cellNetworkName;
    }

    /**
     * Clears the caches but requests no redraw; the new name appears on the next draw.
     */
    public void setCellNetworkName(String name) {
        this.cellNetworkName = name;
        clearCaches();
    }

    public int getWifiSignalStrength() {
        return wifiSignalStrength;
    }

    public void setWifiSignalStrength(int level) {
        // A bar count from 0 to 4 that indexes barHeights while wifi is connected.
        wifiSignalStrength = level;
        Util.debug("Wifi bar count set to " + level);
        clearCaches();
        this.invalidate();
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
        clearCaches();
        this.invalidate();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Util.debug("Key changed: " + key);
        if (key.startsWith(PreferencesActivity.SETTING_WEATHER_PREFIX)) {
        }

    }

    public WeatherSet getWeatherSet() {
        return weatherSet;
    }

    /**
     * Each battery change forces both cached renderings to be rebuilt.
     */
    public void setBatteryCharging(boolean isCharging) {
        batteryLevel.setCharging(isCharging);
        clearCaches();
        this.invalidate();
    }

    public void setBatteryLevel(int level) {
        batteryLevel.setBatteryLevel(level);
        clearCaches();
        this.invalidate();
    }

    /**
     * The time passed in is an uptime, so it is turned into a delay: a time 500 ms from now posts
     * with a 500 ms delay.
     */
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // when is an uptime, as Drawable.scheduleSelf gives it.
        postDelayed(what, when - SystemClock.uptimeMillis());
    }

    /**
     * Accepting batteryLevel lets the framework act on its invalidate and schedule requests for
     * this view.
     */
    protected boolean verifyDrawable(Drawable who) {
        return who == batteryLevel || super.verifyDrawable(who);
    }
}
