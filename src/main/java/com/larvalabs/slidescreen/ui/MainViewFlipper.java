/*
 * A plain ViewFlipper built from a context alone, adding no behaviour beyond the platform's
 * flipping.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * Holds the home screen (child 0) and the app launcher (child 1); showNext switches between them.
 */
public class MainViewFlipper extends ViewFlipper {

    public MainViewFlipper(Context context) {
        super(context);
    }
}
