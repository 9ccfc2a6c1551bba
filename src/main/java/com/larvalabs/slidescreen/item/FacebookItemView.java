package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.FacebookInfo;

/**
 * A Facebook post: author and time, with the message below. A tap normally opens the reader; the
 * item intent is the post's permalink.
 */
public class FacebookItemView extends ItemView<FacebookInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER = 10;

    private String time;
    private String actorName;
    private String text;
    private int dateX = 0;

    public FacebookItemView(Context context, FacebookInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return FacebookInfo.class;
    }

    public int measureHeight(int w) {
        Style style = Style.getStyle();
        time = style.formatTimeAndDateIfNecessary(data.date);
        dateX = w - ItemText.width(time, getBoldFont()) - 1;
        actorName = ItemText.fit(data.actorName, getBoldFont(), dateX - style.scale(SPACER));
        text = ItemText.fit(data.text, getPlainFont(), w);
        return HEIGHT;
    }

    public void paint(Canvas canvas) {
        Style style = Style.getStyle();
        Paint font = getBoldFont();
        font.setColor(COLOR_WHITE);
        canvas.drawText(actorName, 0, style.scale(LINE_1_Y), font);
        canvas.drawText(time, dateX, style.scale(LINE_1_Y), font);

        font = getPlainFont();
        font.setColor(COLOR_GRAY);
        canvas.drawText(text, 0, style.scale(LINE_2_Y), font);
    }

    public Intent getItemItent() {
        if (data.permalink == null) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data.permalink));
    }
}
