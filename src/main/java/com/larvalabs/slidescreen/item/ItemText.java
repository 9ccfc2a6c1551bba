/*
 * Provides static text helpers for the item views: fit flattens and shortens a string to a pixel
 * width, and width rounds a measured width up to whole pixels.
 */
package com.larvalabs.slidescreen.item;

import android.graphics.Paint;

/**
 * Text helpers shared by the item views.
 */
class ItemText {

    private static final String ELLIPSIS = "...";

    /**
     * The text on one line (line breaks become spaces), cut and ended with "..." when it is wider
     * than maxWidth. Null gives "".
     */
    static String fit(String text, Paint paint, float maxWidth) {
        if (text == null) {
            return "";
        }
        // Flattening first means a multi-line snippet is measured as the single line that will be
        // drawn.
        text = text.replace('\n', ' ').replace('\r', ' ').trim();
        if (paint.measureText(text) <= maxWidth) {
            return text;
        }
        // Room for the ellipsis is reserved first; if even "..." does not fit, the result is
        // empty.
        float room = maxWidth - paint.measureText(ELLIPSIS);
        if (room <= 0) {
            return "";
        }
        // breakText counts how many leading characters fit in room. With 100 px left and glyphs 8
        // px wide, 12 characters fit, and "..." follows them.
        int chars = paint.breakText(text, true, room, null);
        return text.substring(0, chars).trim() + ELLIPSIS;
    }

    static int width(String text, Paint paint) {
        // Rounded up, so a 20.3 px text reserves 21 px.
        return (int) Math.ceil(paint.measureText(text));
    }
}
