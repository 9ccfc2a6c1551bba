/*
 * Declares the painting callback that ViewCache calls whenever its bitmap must be painted again.
 */
package com.larvalabs.slidescreen.util;

import android.graphics.Canvas;

/**
 * Something that can paint itself into a {@link ViewCache}.
 */
public interface CacheDrawable {

    void doDraw(Canvas canvas);
}
