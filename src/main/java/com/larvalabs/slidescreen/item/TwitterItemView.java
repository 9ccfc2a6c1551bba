package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.TwitterInfo;

/**
 * A tweet: screen name and time, with the tweet below. A tap normally opens the reader; the item
 * intent is the author's Twitter page.
 */
public class TwitterItemView extends ItemView<TwitterInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER = 10;

    private String time;
    private String title;
    private String text;
    private int dateX = 0;

    public TwitterItemView(Context context, TwitterInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return TwitterInfo.class;
    }

    public int measureHeight(int w) {
        Style style = Style.getStyle();
        time = style.formatTimeAndDateIfNecessary(data.date);
        dateX = w - ItemText.width(time, getBoldFont()) - 1;
        title = ItemText.fit(data.title, getBoldFont(), dateX - style.scale(SPACER));
        text = ItemText.fit(data.text, getPlainFont(), w);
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
    }

    public Intent getItemItent() {
        if (data.title == null) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + Uri.encode(data.title)));
    }
}
