/*
 * Shows one GmailInfo as two lines and builds the intent that opens its conversation.
 * measureHeight assembles the message-count suffix, the joined subject and snippet, and the
 * account name only when it is to be shown, then hands them to layout. getItemItent builds a
 * gmail-ls content URI from the account and the conversation id.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.GmailInfo;

/**
 * A Gmail conversation: sender, message count and time, then subject and snippet, with the
 * account's name at the right when there are several accounts. A tap opens the conversation in
 * the Gmail app.
 */
public class GmailItemView extends TwoLineItemView<GmailInfo> {

    public GmailItemView(Context context, GmailInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return GmailInfo.class;
    }

    public int measureHeight(int w) {
        // The count is kept whole; only the sender is cut to make room for it.
        String count = data.numMessages > 1 ? " (" + data.numMessages + ")" : "";
        String text = data.subject == null ? "" : data.subject;
        if (data.text != null && data.text.length() > 0) {
            // Joined with " - " when both exist: subject "Lunch" and snippet "See you" give "Lunch
            // - See you". With no subject, the snippet stands alone.
            text = text.length() > 0 ? text + " - " + data.text : data.text;
        }
        // Null passes no right-hand label at all.
        String account = data.showAccountLabel ? data.account : null;
        return layout(w, Style.getStyle().formatTimeAndDateIfNecessary(data.date), data.sender, count, text, account);
    }

    /**
     * The Gmail app's conversation address: the account, then the conversation id (intentID).
     */
    public Intent getItemItent() {
        // Both parts of the URI are required; a missing account or an empty id gives no intent.
        if (data.account == null || getIntentID() == null || getIntentID().length() == 0) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://gmail-ls/conversations/" + data.account + "/" + Uri.encode(getIntentID())));
    }
}
