/*
 * Shows one FacebookInfo as two lines, the author and time and then the message, and builds a VIEW
 * intent from the post's permalink.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.FacebookInfo;

/**
 * A Facebook post: author and time, with the message below. A tap normally opens the reader; the
 * item intent is the post's permalink.
 */
public class FacebookItemView extends TwoLineItemView<FacebookInfo> {

    public FacebookItemView(Context context, FacebookInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return FacebookInfo.class;
    }

    public int measureHeight(int w) {
        // The empty third argument leaves no extra text beside the author.
        return layout(w, Style.getStyle().formatTimeAndDateIfNecessary(data.date), data.actorName, "", data.text, null);
    }

    public Intent getItemItent() {
        // With no permalink there is nothing to open, so the item gives no intent.
        if (data.permalink == null) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data.permalink));
    }
}
