/*
 * Converts a maximum text size from sp to pixels once. Then, on every measure pass, it searches
 * down from that size for the largest size whose wrapped layout fits the available height, and
 * only then lets the normal TextView measure run with that size.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text starts at maxTextSize (sp) and shrinks, a pixel at a time, until the
 * wrapped text fits the height it is given.
 */
public class ResizingTextView extends TextView {

    private float maxTextSizePx;

    public ResizingTextView(Context context, int maxTextSize) {
        super(context);
        // Stored in pixels so the measure loop can step one pixel at a time; e.g. 20 sp on a
        // screen with density 1.5 and font scale 1 gives 30 px.
        maxTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxTextSize, getResources().getDisplayMetrics());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSizePx);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Only a bounded height leaves something to fit into.
        if (width > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // A copy, so trying sizes never touches the view's own paint before a size is chosen.
            TextPaint paint = new TextPaint(getPaint());
            float size = maxTextSizePx;
            // Stops at 1 px even if the text still overflows; e.g. text that first fits at 25 px
            // is tried at 30, 29, 28, 27, 26 and 25, six layouts in all.
            while (size > 1) {
                paint.setTextSize(size);
                StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
                if (layout.getHeight() <= height) {
                    break;
                }
                size--;
            }
            // Setting an unchanged size is a no-op, so this settles after one extra pass at most.
            if (size != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
