/*
 * Holds density-dependent sizes, text paints and date/time formats for drawing, shared as one
 * instance. createStyle builds it from the context and display metrics, getStyle hands it to
 * callers, and releaseStyle clears it, so getStyle returns null before creation or after release.
 * The constructor chooses a low or high density profile by comparing the density scale with 1.3,
 * then scales margins and text sizes by that scale. Until computeItemHeight is called, itemSize
 * equals the ideal size while numItems and usableScreenHeight stay zero.
 */
package com.larvalabs.slidescreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Depending on density of the screen, places performing layout and origin calculations query this object
 * for various sizes. For example, on a high density screen, items are larger and margins are bigger.
 */
public class Style {

    private static final int SHADOW_SIZE = 10;
    /**
     * Density scales at or above this count as high density, so a scale of 1.0 takes the low
     * profile and 1.5 the high one.
     */
    public static final float HDPIMIN = 1.3f;
    public static final int IDEAL_ITEM_SIZE_HDPI = 75;
    public static final int IDEAL_ITEM_SIZE_LDPI = 50;
    private static final int DEFAULT_AD_SIZE = 50;

    private static final int LEFT_MARGIN = 20;
    private static final int RIGHT_MARGIN = 64;
    private static final int COLOR_WIDTH = 7;
    /**
     * The shared instance: set by createStyle and set to null by releaseStyle.
     */
    private static Style style;
    public DateFormat dateFormat;
    public DateFormat timeFormat;
    public float scaleFactor;

    public int screenHeight;
    public int screenWidth;
    public int iconSize;
    public int graphBarWidth;
    public int graphSpacer;
    public int shadowOffset;
    public int idealItemSize;
    public int markReadXThreshold;
    public int markReadXRequired;
    public float unreadCircleFixX;
    public float unreadCircleFixY;
    /**
     * Most paints are created here with anti-aliasing; smallFont is created in the constructor
     * because its flags depend on density and SDK level.
     */
    public TextPaint boldfont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public TextPaint font = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public TextPaint smallFont;
    public TextPaint bigDateFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public TextPaint timeFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public TextPaint AMPMFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public TextPaint dowFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public TextPaint networkFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public TextPaint weatherfont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public TextPaint locationfont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public TextPaint circleFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    public int adSize;

    public float roundRect;

    public int groupLeftMargin;
    public int groupRightMargin;
    public int groupColorBarWidth;
    public int globalRightMargin;
    public int grayColor;
    public int numItems;
    public int itemSize;
    public int usableScreenHeight;

    public Style(Context context, DisplayMetrics dm) {
        Util.debug("Creating style...");
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        scaleFactor = dm.density;
        char dateFormatOrder[] = android.text.format.DateFormat.getDateFormatOrder(context);
        // getDateFormatOrder gives the user's day, month and year order; when the day comes first
        // the pattern yields e.g. "05 Mar", otherwise "Mar 05".
        if (dateFormatOrder[0] == 'd')
            dateFormat = new SimpleDateFormat("dd MMM");
        else
            dateFormat = new SimpleDateFormat("MMM dd");
        // Follows the device's 12- or 24-hour setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        if (scaleFactor < HDPIMIN) {
            Util.debug("DPI: low");
            iconSize = 42;
            graphBarWidth = 3;
            graphSpacer = 1;
            shadowOffset = 1;
            idealItemSize = 50;
            markReadXThreshold = 20;
            markReadXRequired = 90;
            unreadCircleFixX = 0f;
            unreadCircleFixY = 0f;
            // Only on low density with SDK level 4 or above is smallFont created without the
            // anti-alias flag.
            if (SystemStatus.getSDKLevel() >= 4) {
                smallFont = new TextPaint();
            } else {
                smallFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            }
        } else {
            Util.debug("DPI: high");
            iconSize = 96;
            graphBarWidth = 4;
            graphSpacer = 2;
            shadowOffset = 1;
            idealItemSize = 75;
            markReadXThreshold = 30;
            markReadXRequired = 135;
            unreadCircleFixX = -1.5f;
            unreadCircleFixY = 2.0f;
            smallFont = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        }
        // Stays at the ideal size until computeItemHeight recomputes it from the screen.
        itemSize = idealItemSize;
        // The cast truncates, e.g. a scale of 1.5 gives 75 and 0.75 gives 37.
        adSize = (int) (DEFAULT_AD_SIZE * scaleFactor);
        roundRect = 2.0f;

        groupLeftMargin = (int) (LEFT_MARGIN * scaleFactor);
        groupRightMargin = (int) (RIGHT_MARGIN * scaleFactor);
        groupColorBarWidth = (int) (COLOR_WIDTH * scaleFactor);
        // Rounds up instead of truncating: at a scale of 0.75, 11.25 becomes 12.
        globalRightMargin = (int) Math.ceil(15 * scaleFactor);

        context.getResources().getDrawable(R.drawable.bg_statusbar).getBounds().height();

        /*
         * Load main font used.
         */
        Typeface helvLight = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Lt.ttf");
        // Typefaces are loaded from the app's assets, so these font files must be packaged there.
        Typeface helvRoman = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Roman.ttf");
        Typeface helvThin = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Th.ttf");
        Typeface helvMed = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTPro-Md.ttf");
        boldfont.setTypeface(helvRoman);
        boldfont.setTextSize(13 * scaleFactor);
        boldfont.setColor(Color.WHITE);
        font.setTypeface(helvRoman);
        font.setTextSize(13 * scaleFactor);
        smallFont.setTypeface(helvRoman);
        smallFont.setTextSize(9 * scaleFactor);
        // The same gray is used by font and smallFont; AMPMFont sets the equal value as a literal.
        grayColor = Color.argb(0xff, 0x9f, 0x9f, 0x9f);
        font.setColor(grayColor);
        smallFont.setColor(grayColor);
        circleFont.setTypeface(helvMed);
        circleFont.setTextSize(13 * scaleFactor);
        circleFont.setColor(Color.BLACK);

        bigDateFont.setTypeface(helvThin);
        bigDateFont.setTextSize(56 * scaleFactor);
        bigDateFont.setColor(Color.WHITE);

        dowFont.setTypeface(helvRoman);
        dowFont.setTextSize(13 * scaleFactor);
        dowFont.setColor(Color.WHITE);

        networkFont.setTypeface(helvRoman);
        networkFont.setTextSize(11 * scaleFactor);
        networkFont.setColor(Color.WHITE);

        timeFont.setTypeface(helvLight);
        timeFont.setTextSize(20 * scaleFactor);
        timeFont.setColor(Color.WHITE);

        AMPMFont.setTypeface(helvLight);
        AMPMFont.setTextSize(13 * scaleFactor);
        AMPMFont.setColor(0xff9f9f9f);

        // weatherfont now refers to the same TextPaint object as dowFont, so changing the size or
        // color of one changes the other.
        weatherfont = dowFont;

        locationfont.setTypeface(helvRoman);
        locationfont.setTextSize(10 * scaleFactor);
        locationfont.setColor(Color.WHITE);

        Util.debug("...end Style create.");
    }

    public static Style getStyle() {
        return style;
    }

    public static void createStyle(Context context, DisplayMetrics dm) {
        style = new Style(context, dm);
    }

    public static void releaseStyle() {
        style = null;
    }

    /**
     * Rounds to the nearest pixel: 7 at a scale of 1.5 is 10.5 and becomes 11.
     */
    public int scale(int val) {
        return Math.round(val * scaleFactor);
    }

    public int getUsableScreenHeight() {
        return usableScreenHeight;
    }

    public int getNumItems() {
        return numItems;
    }

    public int getShadowSize() {
        // Truncates, so at a scale of 0.75 the 7.5 pixels become 7.
        return (int) (SHADOW_SIZE * scaleFactor);
    }

    public void computeItemHeight(int usableScreenHeight, int statusBarHeight) {
        // Divides the height below the status bar into whole items near the ideal size, e.g. 480
        // and 25 give 455 / 50 = 9.1, so 9 items of 50 pixels with 5 left over, and
        // usableScreenHeight becomes 475. If that height is under half the ideal size, numItems
        // rounds to 0 and the next line throws ArithmeticException.
        numItems = Math.round((usableScreenHeight - statusBarHeight) / (float) idealItemSize);
        itemSize = (usableScreenHeight - statusBarHeight) / numItems;
        int fudgeValue = (usableScreenHeight - statusBarHeight) - (numItems * itemSize);
        // Shrinks the usable height by the leftover so the items fill it exactly; on high density
        // 800 and 38 give 10 items of 76 and a usable height of 798.
        this.usableScreenHeight = usableScreenHeight - fudgeValue;
    }

    public boolean isHighDPI() {
        return scaleFactor >= HDPIMIN;
    }

    public String formatTime(Date date) {
        return timeFormat.format(date);
    }

    public String formatTime(Calendar date) {
        return timeFormat.format(date.getTime());
    }

    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    public String formatDate(Calendar date) {
        return dateFormat.format(date.getTime());
    }

    public String formatTimeAndDate(Date date) {
        // Time first, then date, joined by one space.
        return timeFormat.format(date) + " " + dateFormat.format(date);
    }

    public String formatTimeAndDate(Calendar date) {
        return timeFormat.format(date.getTime()) + " " + dateFormat.format(date.getTime());
    }

    public int getIdealItemSize() {
        return idealItemSize;
    }

    public String formatTimeAndDateIfNecessary(Date date) {
        Calendar cal = Calendar.getInstance();
        // The Date is placed in a Calendar for the default time zone and locale.
        cal.setTime(date);
        return formatTimeAndDateIfNecessary(cal);
    }

    public String formatTimeAndDateIfNecessary(Calendar date) {
        Calendar now = Calendar.getInstance();
        // The same day means matching day of year and year, so anything from another calendar day,
        // including yesterday, also shows the date.
        if (now.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR) &&
                now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            // just time
            return timeFormat.format(date.getTime());
        } else {
            // time and date
            return timeFormat.format(date.getTime()) + " " + dateFormat.format(date.getTime());
        }
    }
}
