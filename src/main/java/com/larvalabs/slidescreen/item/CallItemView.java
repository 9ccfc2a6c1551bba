/*
 * Shows one CallInfo as two lines: the caller and time, then the number when it adds information.
 * A tap opens the call log rather than the single call.
 */
package com.larvalabs.slidescreen.item;

import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;

import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.CallInfo;

/**
 * A missed call: caller and time, with the number below when a contact name is shown. A tap
 * opens the call log.
 */
public class CallItemView extends TwoLineItemView<CallInfo> {

    public CallItemView(Context context, CallInfo data) {
        super(context, data);
    }

    public Class getInfoDataClass() {
        return CallInfo.class;
    }

    public int measureHeight(int w) {
        // The number only adds something when the title is a contact name.
        String number = data.number != null && !data.number.equals(data.title) ? data.number : "";
        return layout(w, Style.getStyle().formatTimeAndDateIfNecessary(data.date), data.title, "", number, null);
    }

    public Intent getItemItent() {
        // A VIEW intent with the call log's MIME type and no data URI, so it opens the list of
        // calls.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setType(CallLog.Calls.CONTENT_TYPE);
        return i;
    }
}
