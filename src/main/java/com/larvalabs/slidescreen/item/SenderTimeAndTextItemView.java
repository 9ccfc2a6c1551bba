/*
 * Draws a conversation row: bold sender and time on the first line, and gray message text on the
 * second. Tapping it opens a messaging view intent. measureHeight formats the time string and
 * computes its right-aligned x, both of which paint reads.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.util.Util;

/**
 * For displaying an individual conversation (e.g. sms) item, in a summary way.
 */
public class SenderTimeAndTextItemView extends ItemView<SenderTimeandTextInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;

    public static final Uri MMS_SMS_CONTENT_URI = Uri.parse("content://mms-sms/");
    /**
     * Base URI for opening one thread; getItemItent appends the intent id to it.
     */
    public static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(MMS_SMS_CONTENT_URI, "threadID");
    private int line1Height = 0;
    private int line2Height = 0;

    private String time;
    private int dateX = 0;
 
    public SenderTimeAndTextItemView(Context context, SenderTimeandTextInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return SenderTimeandTextInfo.class;
    }

    public int measureHeight(int w) {

        Style style = Style.getStyle();

        time = style.formatTimeAndDateIfNecessary(data.date);

        Rect sizeRect = new Rect();

        getBoldFont().getTextBounds(time, 0, time.length(), sizeRect);
        // Right-aligns the time with a one-pixel margin. The returned height is ignored by the
        // base class, which fixes the height at itemSize.
        dateX = w - sizeRect.width() - 1;
        return HEIGHT;

    }

    public void paint(Canvas canvas) {
        Style style = Style.getStyle();

        // Draw text
        Paint font = getBoldFont();
        font.setColor(COLOR_WHITE);
        canvas.drawText(data.sender, 0, (int) (LINE_1_Y * style.scaleFactor), font);

        canvas.drawText(time, dateX, (int) (LINE_1_Y * style.scaleFactor), font);

        font = getPlainFont();
        font.setColor(COLOR_GRAY);
        canvas.drawText(data.text, 0, style.scale(LINE_2_Y), font);


    }

    /**
     * Builds a view intent carrying the conversation MIME type. With no intent id only the type is
     * set, and no thread URI is attached.
     */
    public Intent getItemItent() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setType("vnd.android-dir/mms-sms");
        if (getIntentID() != null) {
            Util.debug("SMS intent ID is " + getIntentID());
            // setData alone would clear the type set above.
            i.setDataAndType(Uri.withAppendedPath(THREAD_ID_CONTENT_URI, getIntentID()), i.getType());
        }
        return i;
    }

}
