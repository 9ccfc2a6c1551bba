/*
 * Draws a news row. The first line has the bold title on the left and the time at the right; the
 * second has gray summary text and a small source label at the right. Tapping it opens the item's
 * id as a URL. measureHeight works out the right-aligned positions and the widths left for
 * truncated text, and paint then reads those fields.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.NewsInfo;

/**
 * For displaying an individual news item
 */
public class NewsItemView extends ItemView<NewsInfo> {

    /**
     * Source label size, set directly on the shared plain font and restored after each use.
     */
    private static final int SOURCE_TEXT_SIZE = 9;
    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER_TEXT_NAME = 10;
    private int line1Height = 0;
    private int line2Height = 0;
    private String time;
    private String sourceFormatted;
    private int dateX = 0;
    private int sourceX = 0;
    private int textMax = 0;
    private int titleMax = 0;
    private Paint sourceFont;

    public NewsItemView(Context context, NewsInfo data) {
        super(context, data);
        sourceFormatted = data.source;
    }

    public Class getInfoDataClass() {
        return NewsInfo.class;
    }

    public int measureHeight(int w) {

        Style style = Style.getStyle();

        time = style.formatTimeAndDateIfNecessary(data.date);

        Rect sizeRect = new Rect();
        getBoldFont().getTextBounds(time, 0, time.length(), sizeRect);
        // Right-aligns the time; the title must stop SPACER_TEXT_NAME pixels before it.
        dateX = w - sizeRect.width();

        titleMax = dateX - SPACER_TEXT_NAME;

        Paint font = getPlainFont();
        float oldTextSize = font.getTextSize();
        font.setTextSize(SOURCE_TEXT_SIZE);
        font.getTextBounds(sourceFormatted, 0, sourceFormatted.length(), sizeRect);
        sourceX = w - sizeRect.width() - 1;

        textMax = sourceX - SPACER_TEXT_NAME;

        // The font is shared through Style, so its size is put back for other rows.
        font.setTextSize(oldTextSize);

        return HEIGHT;
    }

    public void paint(Canvas canvas) {
        Style style = Style.getStyle();

        // Draw title
        Paint font = getBoldFont();
        font.setColor(COLOR_WHITE);
        // Counts how many title characters fit in titleMax.
        int maxPos = font.breakText(data.title, true, titleMax, null);

        // When the text is too long, it is cut back to make room for "...", and a space in the
        // last kept spot is dropped too. E.g. "Hello big world" with 10 characters fitting gives
        // "Hello b..."; with 9 fitting it gives "Hello...". The maxPos > 4 check keeps the index
        // from going negative.
        if (maxPos < data.title.length() && maxPos > 4) {
            String toDraw;
            if (data.title.charAt(maxPos - 4) != ' ') {
                toDraw = data.title.substring(0, maxPos - 3);
            } else {
                toDraw = data.title.substring(0, maxPos - 4);
            }
            canvas.drawText(toDraw + "...", 0, (int) (LINE_1_Y * style.scaleFactor), font);
        } else {
            canvas.drawText(data.title, 0, (int) (LINE_1_Y * style.scaleFactor), font);
        }

        canvas.drawText(time, dateX, (int) (LINE_1_Y * style.scaleFactor), font);

        font = getPlainFont();
        font.setColor(COLOR_GRAY);
        maxPos = font.breakText(data.text, true, textMax, null);
        if (maxPos < data.text.length() && maxPos > 4) {
            String toDraw;
            if (data.text.charAt(maxPos - 4) != ' ') {
                toDraw = data.text.substring(0, maxPos - 3);
            } else {
                toDraw = data.text.substring(0, maxPos - 4);
            }
            canvas.drawText(toDraw + "...", 0, style.scale(LINE_2_Y), font);
        } else {
            canvas.drawText(data.text, 0, (int) (LINE_2_Y * style.scaleFactor + 1), font);
        }

        float oldTextSize = font.getTextSize();
        font.setTextSize(SOURCE_TEXT_SIZE);
        canvas.drawText(sourceFormatted, sourceX, style.scale(LINE_2_Y), font);
        font.setTextSize(oldTextSize);

    }

    public Intent getItemItent() {
        // The item id is parsed as the link to view.
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(getItemId()));
    }
}
