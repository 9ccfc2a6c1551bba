/*
 * Caches one rendering of a CacheDrawable in an ARGB bitmap sized to the last requested width and
 * height. draw repaints only when that bitmap is missing or its size differs, and clear forces the
 * next draw to repaint.
 */
package com.larvalabs.slidescreen.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Keeps what a {@link CacheDrawable} painted in a bitmap, so later draws only copy the bitmap.
 * The drawable paints again after {@link #clear()} or when the size changes.
 */
public class ViewCache {

    private Bitmap bitmap;

    public void draw(CacheDrawable drawable, int w, int h, Canvas canvas) {
        // A resize from 320x100 to 320x120 makes a new bitmap and repaints. The same size again
        // only copies the stored bitmap.
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.doDraw(new Canvas(bitmap));
        }
        // Always drawn at the canvas origin with no paint.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * The bitmap is dropped, not recycled, since a canvas may still hold on to it.
     */
    public void clear() {
        bitmap = null;
    }
}
