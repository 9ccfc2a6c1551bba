package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;

/**
 * A Google Reader item, laid out like NewsItemView: title and time, then the preview text with
 * the source at the right. A tap normally opens the reader; the item intent is the item's URL.
 */
public class GoogleReaderItemView extends ItemView<GoogleReaderInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER = 10;

    private String time;
    private String title;
    private String text;
    private String source;
    private int dateX = 0;
    private int sourceX = 0;

    public GoogleReaderItemView(Context context, GoogleReaderInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return GoogleReaderInfo.class;
    }

    public int measureHeight(int w) {
        Style style = Style.getStyle();
        time = style.formatTimeAndDateIfNecessary(data.date);
        dateX = w - ItemText.width(time, getBoldFont()) - 1;
        title = ItemText.fit(data.title, getBoldFont(), dateX - style.scale(SPACER));

        source = ItemText.fit(data.source, getSmallFont(), w / 3);
        sourceX = w - ItemText.width(source, getSmallFont()) - 1;
        text = ItemText.fit(data.text, getPlainFont(), sourceX - style.scale(SPACER));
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

        font = getSmallFont();
        font.setColor(COLOR_GRAY);
        canvas.drawText(source, sourceX, style.scale(LINE_2_Y), font);
    }

    public Intent getItemItent() {
        // The item id is the item's URL.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getItemId()));
    }
}
