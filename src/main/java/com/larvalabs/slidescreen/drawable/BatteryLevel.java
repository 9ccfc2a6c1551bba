/*
 * Draws a battery gauge from three rectangles in one paint: a stroked outline, a filled nub and a
 * fill whose width follows the charge level. The drawable's bounds come from a bottom-left anchor
 * and the height, and the width is derived from that height. Setting the level or the charging
 * state asks the callback to redraw. Alpha and the color filter are kept for the next draw.
 */
package com.larvalabs.slidescreen.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A small battery: an outline with a terminal nub on its right and a fill as wide as the charge
 * level. The fill is green while charging.
 */
public class BatteryLevel extends Drawable {

    private static final int CHARGING_COLOR = Color.argb(255, 153, 204, 0);

    private int width;
    private int height;
    private int nubWidth;
    private int level;
    private boolean charging;
    private int alpha = 255;
    private Paint paint = new Paint();

    /**
     * (x, y) is the bottom left corner, so the battery stands on y like the signal bars do.
     */
    public BatteryLevel(int x, int y, int height, Drawable.Callback callback) {
        this.height = height;
        // Body twice as wide as tall and a nub a quarter of the height, at least 1 px. With height
        // 8 the body is 16 px, the nub 2 px and the bounds 18 x 8.
        this.width = height * 2;
        this.nubWidth = Math.max(1, height / 4);
        setPosition(x, y);
        setCallback(callback);
    }

    public void setPosition(int x, int y) {
        // The top is y - height, so changing the position keeps the bottom edge on y.
        setBounds(x, y - height, x + width + nubWidth, y);
    }

    /**
     * The raw level, 0 to 100. Values outside, such as the -1 of a missing extra, are clamped.
     */
    public void setBatteryLevel(int level) {
        // Clamping keeps the fill inside the outline: 150 draws as 100, and -1 draws as empty.
        this.level = Math.max(0, Math.min(100, level));
        invalidateSelf();
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        invalidateSelf();
    }

    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int bodyRight = b.left + width;

        paint.setColor(Color.WHITE);
        // setColor also resets the alpha, so the alpha is applied again after every color change.
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        // Inset by half a pixel so the 1 px outline falls on whole pixels.
        canvas.drawRect(b.left + 0.5f, b.top + 0.5f, bodyRight - 0.5f, b.bottom - 0.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        // The nub covers the middle third of the height. With height 9 it spans top + 3 to bottom
        // - 3.
        canvas.drawRect(bodyRight, b.top + height / 3, b.right, b.bottom - height / 3, paint);

        // The fill sits one pixel inside the outline, e.g. level 50 of a 14 px wide inside is 7 px.
        int inside = width - 4;
        if (charging) {
            paint.setColor(CHARGING_COLOR);
            paint.setAlpha(alpha);
        }
        // Multiplying before dividing keeps small levels from truncating to zero. With width 16
        // the inside is 12 px, so level 50 fills 12 * 50 / 100 = 6 px, and level 5 fills 60 / 100
        // = 0 px.
        canvas.drawRect(b.left + 2, b.top + 2, b.left + 2 + inside * level / 100, b.bottom - 2, paint);
    }

    public int getIntrinsicWidth() {
        return width + nubWidth;
    }

    public int getIntrinsicHeight() {
        return height;
    }

    public void setAlpha(int alpha) {
        // Stored and used at the next draw. It does not call invalidateSelf, so nothing repaints
        // until something else triggers a draw.
        this.alpha = alpha;
    }

    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
