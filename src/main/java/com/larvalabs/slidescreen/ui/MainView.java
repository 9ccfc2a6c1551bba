/*
 * Stacks a top Segment, a draggable StatusBar and either a bottom Segment or the app chooser, with
 * gradient shadows just above and below the bar. statusBarTopY holds the bar's position. onMeasure
 * sizes the top segment to it and gives the remaining height to the bar and the lower pane, and
 * onLayout places them. A press on the bar starts a drag, moves update statusBarTopY, and a
 * release or a fast fling settles it. checkAndSetFilterMode turns the bar reaching the very top or
 * bottom into a filter mode on the opposite segment. Changes to status bar preferences send the
 * bar back to its default position.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.Util;

public class MainView extends LinearLayout implements GestureDetector.OnGestureListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final boolean GRANGLE = false;
    private Segment topView;
    private Segment bottView;
    private Animation animAppsIn;
    private Animation animAppsOut;
    private View topShadow;
    private View bottomShadow;
    private ViewGroup appChooser;
    private SlideScreen slideScreen;
    private StatusBar statusBar;
    /**
     * Minimum vertical fling speed in pixels per second. The constructor scales it by the style's
     * scaleFactor.
     */
    private int flingThreshold = 700;
    private float statusBarTopY;
    private boolean moving = false;
    /**
     * Offset between the finger and the bar's top at drag start, so the bar keeps its grip point
     * instead of jumping its top to the finger.
     */
    private int touchStatTopDiff;
    private int lastYTouch;
    private int statusTopStart;
    private boolean requestSettleSegments = false;
    private boolean topSegmentNeedsMeasuring = true;
    private Animation animSegIn;
    private Animation animSegOut;
    /**
     * When true, the next onMeasure puts the bar back at its default position and clears the flag.
     */
    private boolean statusBarPositionReset = true;
    private Bitmap statusBitmap = null;
    private int shadowSize;

    private boolean appMode = false;
    /**
     * Starts at -1 so the first measure always marks every group for relayout.
     */
    private int lastMaxHeight = -1;
    Rect statusBarHitRect = new Rect();
    private GestureDetector gestureDetector;

    public MainView(Context context, Segment top, Segment bott, ViewGroup appChooser, SlideScreen slideScreen, WeatherSet startUpWeather) {
        super(context);
        // The detector is fed events only while a drag is in progress; its one active callback is
        // onFling.
        gestureDetector = new GestureDetector(this);
        BitmapDrawable backgroundDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.background);
        backgroundDrawable.setTileModeY(Shader.TileMode.REPEAT);
        setBackgroundDrawable(backgroundDrawable);
        this.topView = top;
        this.bottView = bott;
        this.slideScreen = slideScreen;
        this.appChooser = appChooser;
        this.appChooser.setVisibility(INVISIBLE);
        top.setMain(this);
        bott.setMain(this);

        this.flingThreshold = (int)(flingThreshold*Style.getStyle().scaleFactor);

        animAppsIn = AnimationUtils.loadAnimation(context, R.anim.grid_entry);
        animAppsOut = AnimationUtils.loadAnimation(context, R.anim.grid_exit);
        animSegIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animSegOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // Child order is top segment, bar, bottom segment, then the two shadows. The shadows are
        // added last so they draw over the panes.
        addView(top);
        bott.setShadowTopEnabled(true);

        statusBar = new StatusBar(context, top, bott, startUpWeather, slideScreen);
        addView(statusBar);
        addView(bott);

        // Both gradients run from this translucent black to transparent, with the dark end
        // touching the bar on either side.
        int shadowTopColor = 0xAA000000;
        GradientDrawable topDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{shadowTopColor,0});
        GradientDrawable bottomDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{shadowTopColor,0});
        topShadow = new View(context);
        topShadow.setBackgroundDrawable(topDrawable);
        bottomShadow = new View(context);
        bottomShadow.setBackgroundDrawable(bottomDrawable);
        addView(topShadow);
        addView(bottomShadow);

        shadowSize = Style.getStyle().getShadowSize();

        setFocusable(true);
        setFocusableInTouchMode(true);
        // The key listener consumes nothing, so every key event continues to normal handling.
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // In the free version, a non-exact height spec is answered with the spec's own sizes, and
        // no children are measured.
        if (Config.FREE_VERSION && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            return;
        }

        // Item height is derived from the offered height and the bar's preferred height; the
        // usable height is then read back from the style.
        Style.getStyle().computeItemHeight(MeasureSpec.getSize(heightMeasureSpec), statusBar.getPreferredHeight());
        int maxHeight = Style.getStyle().getUsableScreenHeight();

        // When the usable height changes, every group in both segments is flagged to lay out its
        // items again.
        if (lastMaxHeight != maxHeight) {
            Util.debug("SlideScreen", "New screen height, requesting relayout for all groups.");
            for (GroupView group : topView.getAllGroups()) {
                group.setItemsLayoutRequired(true);
            }
            for (GroupView group : bottView.getAllGroups()) {
                group.setItemsLayoutRequired(true);
            }
            lastMaxHeight = maxHeight;
        }

        int maxTop = maxHeight;
        if (statusBarPositionReset) {
            // The default bar position is just below a two-column grid: 5 items give (5+1)/2 = 3
            // rows, so the top is 3 * itemSize.
            int numRows = (Style.getStyle().getNumItems()+1) / 2;
            statusBarTopY = numRows * Style.getStyle().itemSize;
            statusBarPositionReset = false;
        }
        // The top segment is measured at exactly statusBarTopY.
        topView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)statusBarTopY, MeasureSpec.EXACTLY));
        // While dragging, if the top segment came out shorter than the bar position, the space
        // used is counted from the bar position instead. This keeps the lower pane matched to
        // where the bar is drawn.
        if (statusBarTopY > topView.getMeasuredHeight() && moving) {
            maxTop -= statusBarTopY;
        }
        else {
            maxTop -= topView.getMeasuredHeight();
        }
        // The bar is offered all height below the top, and the lower pane gets what the bar
        // leaves. For example, 800 usable, a 300 top and a 60 bar leave 440 for the lower pane.
        statusBar.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxTop, MeasureSpec.EXACTLY));
        maxTop -= statusBar.getMeasuredHeight();

        if (appMode) {
            appChooser.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxTop, MeasureSpec.EXACTLY));
        }
        else {
            bottView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxTop, MeasureSpec.EXACTLY));
        }
        // The reported height is always the usable screen height, whatever the spec asked.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Style.getStyle().getUsableScreenHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // At rest the bar sits directly under the top segment's measured height; during a drag it
        // is placed at statusBarTopY.
        int top = topView.getMeasuredHeight();
        int bottom = top;
        topView.layout(0, 0, getWidth(), top);
        int statusBarHeight = statusBar.getMeasuredHeight();
        if (!moving) {
            statusBar.layout(0, bottom, getWidth(), bottom + statusBarHeight);
            if (appMode) {
                appChooser.layout(0, bottom + statusBarHeight, getWidth(), getHeight());
            }
            else {
                bottView.layout(0, bottom + statusBarHeight, getWidth(), getHeight());
            }
        }
        else {
            if (appMode) {
                appChooser.layout(0, (int)statusBarTopY+statusBarHeight, getWidth(), getHeight());
            }
            else {
                bottView.layout(0, (int)statusBarTopY+statusBarHeight, getWidth(), getHeight());
            }
            statusBar.layout(0, (int)statusBarTopY, getWidth(), (int)statusBarTopY+statusBarHeight);
        }

        // Shadows follow the bar: the top shadow is shadowSize tall and ends at the bar's top, and
        // the bottom shadow starts at the bar's bottom.
        int bottomFinal = bottom;
        if (moving) {
            bottomFinal = (int)statusBarTopY;
        }
        topShadow.layout(0, bottomFinal-shadowSize, getWidth(), bottomFinal);
        bottomShadow.layout(0, bottomFinal+statusBarHeight, getWidth(), bottomFinal+statusBarHeight+shadowSize);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean usedEvent;
        // During a drag the gesture detector sees the event first; if it consumes it, for a fling,
        // nothing else runs.
        if (moving && gestureDetector.onTouchEvent(event)) {
            usedEvent = true;
        }
        else {
            int y = (int)event.getY();
            switch (event.getAction()) {
                // A down event is always consumed, so later moves keep coming here; a drag begins
                // only if the press is on the bar.
                case MotionEvent.ACTION_DOWN:
                    statusBar.getHitRect(statusBarHitRect);
                    if (statusBarHitRect.contains((int)event.getX(), y)) {
                        doStatusBarStartDrag(event);
                        return true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A move that enters the bar without a drag in progress starts one.
                    if (!moving) {
                        statusBar.getHitRect(statusBarHitRect);
                        if (statusBarHitRect.contains((int)event.getX(), y)) {
                            doStatusBarStartDrag(event);
                            return true;
                        }
                        break;
                    }
                    if (moving) {
                        // The new position is clamped, filter mode is checked, and the top segment
                        // is re-measured at exactly that height.
                        statusBarTopY = calculateNewStatusBarTop(y, touchStatTopDiff);
                        checkAndSetFilterMode(statusBarTopY);
                        topView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)statusBarTopY, MeasureSpec.EXACTLY));
                        topView.requestLayout();
                        lastYTouch = y;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag ends as a lift does.
                case MotionEvent.ACTION_UP:
                    // On release, the top segment is measured AT_MOST the finger position, and its
                    // measured height becomes the bar position. If its content needs only 300 px
                    // when the finger is at 450, the bar settles at 300.
                    if (moving) {
                        statusBar.touchUp();
                        moving = false;
                        statusBarTopY = calculateNewStatusBarTop(y, touchStatTopDiff);
                        topView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)statusBarTopY, MeasureSpec.AT_MOST));
                        int newTop = topView.getMeasuredHeight();
                        statusBarTopY = newTop;
                        checkAndSetFilterMode(statusBarTopY);
                        topView.requestLayout();
                        lastYTouch = y;
                    }
                    break;
            }
            // Events that did not return early fall through to LinearLayout's default handling.
            usedEvent = super.onTouchEvent(event);
        }
        return usedEvent;
    }

    /**
     * Records the grip offset, e.g. a touch at y 410 on a bar whose top is 400 gives 10. The down
     * event is also passed to the detector so a later fling can be recognised.
     */
    private void doStatusBarStartDrag(MotionEvent event) {
        int y = (int)event.getY();
        moving = true;
        lastYTouch = y;
        touchStatTopDiff = y - statusBar.getTop();
        gestureDetector.onTouchEvent(event);
        statusBar.touchDown();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        statusBar.getHitRect(statusBarHitRect);
        boolean intercept;
        if (statusBarHitRect.contains((int)event.getX(), (int)event.getY()) && topView.isInFilterMode() && bottView.isInFilterMode()) {
            Util.debug("Touch event inside status bar - intercepting");
            doStatusBarStartDrag(event);
            intercept = true;
        }
        else {
            intercept = super.onInterceptTouchEvent(event);
        }
        return intercept;
    }

    /**
     * Bar at 0 sets mode 1 and filters the bottom segment by the last bottom group. Bar bottom
     * equal to getBottom() sets mode 2 and filters the top segment by the last top filter.
     * Anywhere else, mode 0 clears both filters. Status bar caches are cleared only when a
     * setFilterGroup call reports a change.
     */
    private void checkAndSetFilterMode(float statusBarTopY) {
        if (statusBarTopY == 0) {
            Util.debug("Status bar at top, switching to filter mode");
            statusBar.setFilterMode(1);
            if (bottView.setFilterGroup(statusBar.getLastBottFilterGroup(), slideScreen.getDatabase())) {
                statusBar.clearCaches();
            }
        }
        else if (statusBarTopY+statusBar.getMeasuredHeight() == getBottom()) {
            Util.debug("Status bar at bottom, switching to filter mode");
            statusBar.setFilterMode(2);
            if (topView.setFilterGroup(statusBar.getLastTopFilter(), slideScreen.getDatabase())) {
                statusBar.clearCaches();
            }
        }
        else {
            // A single | below makes both setFilterGroup calls run even when the first returns
            // true.
            statusBar.setFilterMode(0);
            // Both are cleared: a move straight from one edge to the other filters both.
            if (bottView.setFilterGroup(null, slideScreen.getDatabase()) |
                topView.setFilterGroup(null, slideScreen.getDatabase())) {
                statusBar.clearCaches();
            }
        }
    }

    public void reloadFilterData() {
        topView.reloadFilterData();
        bottView.reloadFilterData();
    }

    /**
     * Keeps the bar fully on screen: with y 500 and an offset of 10 the top is 490, clamped to
     * between 0 and height minus the bar height.
     */
    private int calculateNewStatusBarTop(int y, int statTopTouchDiffY) {
        int newTop = Math.max(y-statTopTouchDiffY, 0);
        int maxTop = getHeight()-statusBar.getHeight();
        newTop = Math.min(newTop, maxTop);

        return newTop;
    }

    /**
     * Only the always-visible setting and group-enable settings matter here; they reset the bar
     * position and request a new layout.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("statusBarAlwaysVisible") || PreferencesActivity.isSettingGroupEnabledType(key)) {
            Util.debug("SlideScreen", "Status bar settings changed, requesting relayout.");
            requestStatusBarPositionReset();
            requestLayout();
        }
    }

    public void requestStatusBarPositionReset() {
        statusBarPositionReset = true;
    }

    /**
     * The remaining gesture callbacks do nothing and return false, so only onFling can consume an
     * event.
     */
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    public void onShowPress(MotionEvent motionEvent) {
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    public void onLongPress(MotionEvent motionEvent) {
    }

    /**
     * Above the threshold, a downward (positive) velocity sends the bar to the bottom and an
     * upward one to the top, ending the drag. Below it, false is returned and onTouchEvent handles
     * the event as usual.
     */
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
        Util.debug("Fling detected, Y velocity is " + velocityY);
        boolean retval = false;
        if (Math.abs(velocityY) > flingThreshold) {
            if (velocityY > 0) {
                Util.debug("  Moving to bottom");
                int maxTop = getHeight() - statusBar.getHeight();
                statusBarTopY = maxTop;
                checkAndSetFilterMode(statusBarTopY);
                topView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) statusBarTopY, MeasureSpec.EXACTLY));
                topView.requestLayout();
            } else {
                Util.debug("  Moving to top");
                statusBarTopY = 0;
                checkAndSetFilterMode(statusBarTopY);
                topView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) statusBarTopY, MeasureSpec.EXACTLY));
                topView.requestLayout();
            }
            moving = false;
            statusBar.touchUp();
            requestLayout();
            retval = true;
        }
        return retval;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }
}
