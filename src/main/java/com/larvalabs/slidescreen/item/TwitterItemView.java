package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.TwitterInfo;

/**
 * A tweet: screen name and time, with the tweet below. A tap normally opens the reader; the item
 * intent is the author's Twitter page.
 */
public class TwitterItemView extends TwoLineItemView<TwitterInfo> {

    public TwitterItemView(Context context, TwitterInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return TwitterInfo.class;
    }

    public int measureHeight(int w) {
        return layout(w, Style.getStyle().formatTimeAndDateIfNecessary(data.date), data.title, "", data.text, null);
    }

    public Intent getItemItent() {
        if (data.title == null) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + Uri.encode(data.title)));
    }
}
