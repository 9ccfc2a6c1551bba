package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.GmailInfo;

/**
 * A Gmail conversation: sender, message count and time, then subject and snippet, with the
 * account's name at the right when there are several accounts. A tap opens the conversation in
 * the Gmail app.
 */
public class GmailItemView extends ItemView<GmailInfo> {

    private static int LINE_1_Y = 22;
    private static int LINE_2_Y = 38;
    private static int HEIGHT = 50;
    private static int SPACER = 10;

    private String time;
    private String senderLine;
    private String textLine;
    private String account;
    private int dateX = 0;
    private int accountX = 0;

    public GmailItemView(Context context, GmailInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return GmailInfo.class;
    }

    public int measureHeight(int w) {
        Style style = Style.getStyle();
        time = style.formatTimeAndDateIfNecessary(data.date);
        dateX = w - ItemText.width(time, getBoldFont()) - 1;

        // The count is kept whole; only the sender is cut to make room for it.
        String count = data.numMessages > 1 ? " (" + data.numMessages + ")" : "";
        int senderMax = dateX - style.scale(SPACER) - ItemText.width(count, getBoldFont());
        senderLine = ItemText.fit(data.sender, getBoldFont(), senderMax) + count;

        int textMax = w;
        account = "";
        accountX = w;
        if (data.showAccountLabel && data.account != null) {
            account = ItemText.fit(data.account, getSmallFont(), w / 3);
            accountX = w - ItemText.width(account, getSmallFont()) - 1;
            textMax = accountX - style.scale(SPACER);
        }

        String text = data.subject == null ? "" : data.subject;
        if (data.text != null && data.text.length() > 0) {
            text = text.length() > 0 ? text + " - " + data.text : data.text;
        }
        textLine = ItemText.fit(text, getPlainFont(), textMax);
        return HEIGHT;
    }

    public void paint(Canvas canvas) {
        Style style = Style.getStyle();
        Paint font = getBoldFont();
        font.setColor(COLOR_WHITE);
        canvas.drawText(senderLine, 0, style.scale(LINE_1_Y), font);
        canvas.drawText(time, dateX, style.scale(LINE_1_Y), font);

        font = getPlainFont();
        font.setColor(COLOR_GRAY);
        canvas.drawText(textLine, 0, style.scale(LINE_2_Y), font);

        if (account.length() > 0) {
            font = getSmallFont();
            font.setColor(COLOR_GRAY);
            canvas.drawText(account, accountX, style.scale(LINE_2_Y), font);
        }
    }

    /**
     * The Gmail app's conversation address: the account, then the conversation id (intentID).
     */
    public Intent getItemItent() {
        if (data.account == null || getIntentID() == null || getIntentID().length() == 0) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://gmail-ls/conversations/" + data.account + "/" + Uri.encode(getIntentID())));
    }
}
