/*
 * Draws a row of white bars that rise above and sink below a middle line in a travelling wave, as
 * a busy indicator that loops on its own. The constructor sizes the bounds from the shared Style,
 * sets the callback and schedules the first frame. Each run advances the shared phase, asks for a
 * redraw and schedules the next frame while animate is true, and draw reads that phase to size
 * every bar.
 */
package com.larvalabs.slidescreen.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.larvalabs.slidescreen.Style;

/**
 * A {@link ShapeDrawable} that draws three small throbbing bars.
 */
public class IndeterminateProgress extends ShapeDrawable implements Runnable {

    private static final int FRAME_DELAY = 50;
    private int numBars = 3 ;

    private static final double TWOPI = 2*Math.PI;

    private double animationPhase = 0.0; // 0 - 2pi
    /**
     * One frame moves the wave by a 32nd of a turn, so a full cycle takes 32 frames, about 1.6
     * seconds at the 50 ms delay.
     */
    private double animationPhaseStep = TWOPI / 32.0;
    /**
     * Neighbouring bars lag by an eighth of a turn, so with three bars the last is a quarter turn
     * behind the first.
     */
    private double barPhaseStep = TWOPI / 8.0;
    private Paint paint = new Paint();
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private int height;
    private int midpoint;
    private Drawable.Callback parent;
    private boolean animate = true;

    public IndeterminateProgress(int x, int y, int height, Drawable.Callback animationCallback) {
        parent = animationCallback;
        this.height = height;
        midpoint = height / 2;
        Style style = Style.getStyle();
        // Bars side by side with a spacer between each pair; with bars 4 wide and spacers 2, width
        // is 3*4 + 2*2 = 16.
        int width = numBars * style.graphBarWidth + (numBars - 1) * style.graphSpacer;
        setBounds(x, y, x + width, y + height);
        setIntrinsicHeight(height);
        setIntrinsicWidth(width);
        // The callback must be set before scheduleSelf, which hands the runnable to the callback
        // and does nothing without one.
        setCallback(animationCallback);
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);

        paint.setColor(Color.WHITE);
        Style style = Style.getStyle();
        double phase = animationPhase;
        for (int x = 0, bar = 0 ; bar < numBars ; bar++) {
            // Signed bar height from the middle line; with height 20 the midpoint is 10, so phase
            // 0 gives 10 and phase pi gives -10.
            int thisHeight = (int) (Math.cos(phase) * midpoint);
            // Positive values grow upward from the midpoint and negative ones downward; zero falls
            // to the else branch as an empty rectangle.
            if (thisHeight > 0) {
                canvas.drawRect(x, midpoint - thisHeight, x + style.graphBarWidth, midpoint, paint);
            }
            else {
                canvas.drawRect(x, midpoint, x + style.graphBarWidth, midpoint - thisHeight, paint);
            }
            phase += barPhaseStep;
            x += style.graphBarWidth + style.graphSpacer;
        }
        canvas.restore();
    }

    public void run() {
        // The modulo keeps the phase within 0 to 2pi so it cannot grow without bound.
        animationPhase = (animationPhase + animationPhaseStep) % TWOPI;
        invalidateSelf();
        // Once animate is false no further frame is queued; setting it back to true does not
        // restart the loop, since only the constructor and run schedule frames.
        if (animate) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }
}
