/*
 * Shows one GoogleReaderInfo as two lines: title and time, then the text with the source passed as
 * the right-hand label. getItemItent opens the item id as a URL.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;

/**
 * A Google Reader item, laid out like NewsItemView: title and time, then the preview text with
 * the source at the right. A tap normally opens the reader; the item intent is the item's URL.
 */
public class GoogleReaderItemView extends TwoLineItemView<GoogleReaderInfo> {

    public GoogleReaderItemView(Context context, GoogleReaderInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return GoogleReaderInfo.class;
    }

    public int measureHeight(int w) {
        // Same argument order as NewsItemView, so the two kinds of item line up alike in the list.
        return layout(w, Style.getStyle().formatTimeAndDateIfNecessary(data.date), data.title, "", data.text, data.source);
    }

    public Intent getItemItent() {
        // The item id is the item's URL.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getItemId()));
    }
}
