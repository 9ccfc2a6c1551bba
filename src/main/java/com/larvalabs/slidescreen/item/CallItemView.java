package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.CallLog;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.CallInfo;

/**
 * A missed call: caller and time, with the number below when a contact name is shown. A tap
 * opens the call log.
 */
public class CallItemView extends ItemView<CallInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER = 10;

    private String time;
    private String title;
    private String number;
    private int dateX = 0;

    public CallItemView(Context context, CallInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return CallInfo.class;
    }

    public int measureHeight(int w) {
        Style style = Style.getStyle();
        time = style.formatTimeAndDateIfNecessary(data.date);
        dateX = w - ItemText.width(time, getBoldFont()) - 1;
        title = ItemText.fit(data.title, getBoldFont(), dateX - style.scale(SPACER));
        // The number only adds something when the title is a contact name.
        String secondLine = data.number != null && !data.number.equals(data.title) ? data.number : "";
        number = ItemText.fit(secondLine, getPlainFont(), w);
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
        canvas.drawText(number, 0, style.scale(LINE_2_Y), font);
    }

    public Intent getItemItent() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setType(CallLog.Calls.CONTENT_TYPE);
        return i;
    }
}
