package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.TextInfo;

/**
 * One line of gray text, e.g. the "No items." row.
 */
public class TextItemView extends ItemView<TextInfo> {

    private static int LINE_Y = 30;
    private static int HEIGHT = 50;

    private String text;

    public TextItemView(Context context, TextInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return TextInfo.class;
    }

    public int measureHeight(int w) {
        text = ItemText.fit(data.text, getPlainFont(), w);
        return HEIGHT;
    }

    public void paint(Canvas canvas) {
        Paint font = getPlainFont();
        font.setColor(COLOR_GRAY);
        canvas.drawText(text, 0, Style.getStyle().scale(LINE_Y), font);
    }
}
