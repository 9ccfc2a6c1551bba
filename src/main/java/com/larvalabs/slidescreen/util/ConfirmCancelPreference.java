/*
 * Provides a dialog preference preset with a title, a message and the platform's OK and Cancel
 * labels, so a subclass only decides what OK does.
 */
package com.larvalabs.slidescreen.util;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A preference that asks for confirmation in a dialog with OK and Cancel. It stores nothing
 * itself: callers override onDialogClosed(boolean) to act on OK.
 */
public class ConfirmCancelPreference extends DialogPreference {

    /**
     * Title and message come in as strings rather than XML attributes, so each caller supplies its
     * own wording in code.
     */
    public ConfirmCancelPreference(Context context, AttributeSet attrs, String title, String message) {
        super(context, attrs);
        setDialogTitle(title);
        setDialogMessage(message);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }
}
