/*
 * Hosts an animated drawable as the view background and runs the frames the drawable schedules on
 * the view's message queue. Measuring asks only for the drawable's minimum size. Each posted frame
 * checks that its drawable is still the background before it runs.
 */
package com.larvalabs.slidescreen.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * A view that shows an animated drawable, such as {@link IndeterminateProgress}, as its
 * background. The drawable schedules its frames through this view.
 */
public class AnimatedDrawableView extends View {

    public AnimatedDrawableView(Context context) {
        super(context);
    }

    /**
     * The minimum size (the spinner's), not the space offered, so the views beside it keep theirs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the suggested minimum unless the parent's spec is exact, or is an
        // upper bound smaller than that minimum.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Frames are accepted even before the drawable becomes the background, since the drawable asks
     * for its first frame while it is being built. A frame runs only while its drawable is still
     * the background, so replacing the background ends the animation.
     */
    public void scheduleDrawable(final Drawable who, final Runnable what, long when) {
        // when is an uptimeMillis instant, so it is turned into a delay from now. A time already
        // past gives a delay of zero or less, and the frame is posted to run as soon as possible.
        postDelayed(new Runnable() {
            public void run() {
                // An identity check: a frame scheduled by a drawable that has since been replaced
                // is dropped rather than run.
                if (who == getBackground()) {
                    what.run();
                }
            }
        }, when - SystemClock.uptimeMillis());
    }
}
