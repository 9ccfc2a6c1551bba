package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.InfoData;

/**
 * An item of two lines: title and time on line 1, text on line 2 with an optional small label at
 * the right. The views hand their strings to layout() from measureHeight.
 */
abstract class TwoLineItemView<T extends InfoData> extends ItemView<T> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER = 10;

    private String time;
    private String title;
    private String text;
    private String label;
    private int dateX = 0;
    private int labelX = 0;

    TwoLineItemView(Context context, T data) {
        super(context, data);
    }

    /**
     * The title is cut to leave room for titleEnd (kept whole) and the time; label null means none.
     */
    int layout(int w, String time, String title, String titleEnd, String text, String label) {
        Style style = Style.getStyle();
        this.time = time;
        dateX = w - ItemText.width(time, getBoldFont()) - 1;
        int titleMax = dateX - style.scale(SPACER) - ItemText.width(titleEnd, getBoldFont());
        this.title = ItemText.fit(title, getBoldFont(), titleMax) + titleEnd;

        int textMax = w;
        this.label = null;
        if (label != null) {
            this.label = ItemText.fit(label, getSmallFont(), w / 3);
            labelX = w - ItemText.width(this.label, getSmallFont()) - 1;
            textMax = labelX - style.scale(SPACER);
        }
        this.text = ItemText.fit(text, getPlainFont(), textMax);
        return HEIGHT;
    }

    public void paint(Canvas canvas) {
        Style style = Style.getStyle();
        Paint font = getBoldFont();
        font.setColor(COLOR_WHITE);
        canvas.drawText(title, 0, style.scale(LINE_1_Y), font);
        canvas.drawText(time, dateX, style.scale(LINE_1_Y), font);

        font = getPlainFont();
        font.setColor(COLOR_GRAY);
        canvas.drawText(text, 0, style.scale(LINE_2_Y), font);

        if (label != null) {
            font = getSmallFont();
            font.setColor(COLOR_GRAY);
            canvas.drawText(label, labelX, style.scale(LINE_2_Y), font);
        }
    }
}
