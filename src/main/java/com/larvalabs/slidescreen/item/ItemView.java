/*
 * Base view for one list row. It draws a subclass's content through a view cache and turns touch
 * gestures into three actions: highlighting the row, opening the item, or marking it read with a
 * rightward drag or fling. Touches go to a GestureDetector first. onScroll grows xOffset and the
 * shading. endTouch, reached on release, cancel or fling, then either marks the item read through
 * the parent GroupView or snaps xOffset back to zero. Highlight and shade go to the parent group
 * when no filter adapter is set, and to the filter row otherwise. Subclasses supply measureHeight,
 * paint, getInfoDataClass and usually getItemItent; measureHeight runs once, on the first layout.
 */
package com.larvalabs.slidescreen.item;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.reader.ReaderActivity;
import com.larvalabs.slidescreen.ui.FilterListAdapter;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.util.CacheDrawable;
import com.larvalabs.slidescreen.util.Util;
import com.larvalabs.slidescreen.util.ViewCache;

public abstract class ItemView<T extends InfoData> extends View implements Comparable<ItemView>, CacheDrawable, GestureDetector.OnGestureListener {

    public static final int COLOR_GRAY = Color.rgb(153, 153, 153);

    public static final int COLOR_BG_HIGHLIGHT_GRAY = Color.rgb(43, 43, 43);

    public static final int COLOR_WHITE = Color.WHITE;

    /**
     * Sentinel id of a placeholder row. Tapping it launches the group's intent instead of an item,
     * and drags on it are ignored.
     */
    public static final String ID_EMPTY = "*EMPTY*";

    /**
     * Used as a prefix, not a whole id: isSettingsItem matches any id starting with it, and
     * tapping such a row opens preferences for the group.
     */
    public static final String ID_SETTINGS_NEEDED = "*SETTINGSNEEDED*";

    public static final int VALUE_NOTSET = -1;

    /**
     * Duration in milliseconds of the slide used by animateMove.
     */
    public static final int ANIMATION_SPEED = 250;

    /**
     * Minimum rightward fling speed that marks an item read, in pixels per second as
     * GestureDetector reports it.
     */
    private static final int FLING_THRESHOLD = 500;

    protected T data;

    private boolean showing = true;
    private GroupView parentGroup;
    private FilterListAdapter filterAdapter;
    private FilterListAdapter.FilterRow filterRow;

    /**
     * Top edge captured by savePosition and returned by getOldPosition.
     */
    private int oldPosition = 0;

    /**
     * The view cache used by this view.
     */
    private ViewCache cache = new ViewCache();

    /**
     * Guards measureHeight so it runs only on the first layout; later width changes do not
     * re-measure.
     */
    private boolean beenLayed = false;

    /**
     * Pixels the row is dragged right. Above zero it drives the alpha of the black shade in
     * doDraw.
     */
    private int xOffset;
    private Rect rect = new Rect();
    private Paint shadePaint;
    /**
     * Vertical shift that centres content laid out for a height of 50 scaled units inside
     * itemSize; e.g. itemSize 80 and scaleFactor 1 give (80 - 50) / 2 = 15.
     */
    private float dpiOffset;

    private GestureDetector gestureDetector;
    private int rawTouchXDown = 0;
    private int touchYDown = 0;
    /**
     * Set once a drag passes markReadXRequired or a qualifying fling occurs. endTouch reads it to
     * decide between marking read and snapping back.
     */
    private boolean gestureMarkRead = false;
    /**
     * Running sum of onScroll's distanceX since onDown; it goes negative when the finger moves
     * right.
     */
    private float scrollX = 0;
    /**
     * Rightward drag distance, the negation of scrollX. isAboutToBeMarkedRead compares it with
     * markReadXRequired.
     */
    private int markReadDist;


    public ItemView(Context context, T data) {
        super(context);
        this.data = data;
        this.setClickable(true);
        gestureDetector = new GestureDetector(this);
        // Long press is off, so a touch that is held and then released still arrives as
        // onSingleTapUp and opens the item there.
        gestureDetector.setIsLongpressEnabled(false);
        shadePaint = new Paint();
        shadePaint.setColor(Color.BLACK);
        dpiOffset = (Style.getStyle().itemSize - (50 * Style.getStyle().scaleFactor)) / 2.0f;
    }

    public boolean isOpaque() {
        return true;
    }

    public T getData() {
        return data;
    }

    protected TextPaint getBoldFont() {
        return Style.getStyle().boldfont;
    }

    protected TextPaint getSmallFont() {
        return Style.getStyle().smallFont;
    }

    protected TextPaint getPlainFont() {
        return Style.getStyle().font;
    }

    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public GroupView getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(GroupView parentGroup) {
        this.parentGroup = parentGroup;
    }

    /**
     * Returns the x-offset in pixels.
     */
    public int getXOffset() {
        return xOffset;
    }

    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public FilterListAdapter getFilterAdapter() {
        return filterAdapter;
    }

    public void setFilterAdapter(FilterListAdapter filterAdapter) {
        this.filterAdapter = filterAdapter;
    }

    public void setFilterRow(FilterListAdapter.FilterRow filterRow) {
        this.filterRow = filterRow;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!beenLayed) {
            int w = right - left;
            // The returned height is ignored here; onMeasure fixes the height at itemSize.
            measureHeight(w);
            beenLayed = true;
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the parent's spec, but height is always itemSize, whatever
        // measureHeight returns.
        setMeasuredDimension(getMeasuredWidth(), Style.getStyle().itemSize);
    }

    public abstract int measureHeight(int w);

    /**
     * Draws the subclass content shifted down by dpiOffset, then overlays black whose opacity
     * grows with the drag: alpha = xOffset * 255 / markReadXRequired, capped at 255. E.g. with a
     * required distance of 100, an offset of 50 gives alpha 127. The save/restore pair keeps the
     * translate from moving the shade.
     */
    public void doDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(0, dpiOffset);
        paint(canvas);
        canvas.restore();
        if (xOffset > 0) {
            int alpha = (xOffset * 255) / Style.getStyle().markReadXRequired;
            if (alpha > 255) {
                alpha = 255;
            }

            shadePaint.setAlpha(alpha);

            // Starts at y 1, leaving the top pixel row unshaded.
            canvas.drawRect(0, 1, getWidth(), getHeight(), shadePaint);
        }

    }

    public abstract void paint(Canvas canvas);

    public void onDraw(Canvas canvas) {
        // Skips drawing until the view has a height.
        if (getHeight() == 0)
            return;
        // Drawing is routed through the ViewCache with this view as the CacheDrawable. onScroll,
        // and the snap-back in endTouch, call clearCache when the offset changes.
        cache.draw(this, getWidth(), getHeight(), canvas);
    }

    public void clearCache() {
        cache.clear();
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled = false;

        // The detector gets first claim. A scroll on a real item, or any fling, returns true here,
        // and onFling has already run endTouch.
        if (gestureDetector.onTouchEvent(event))
            return true;
        // A release or cancel without a fling ends the drag here, so a slow drag past the
        // mark-read distance still marks the item read on release.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                Util.debug("ItemView: Touch cancel, handling as UP event.");
                // fall through
            case MotionEvent.ACTION_UP:
                Util.debug("ItemView: Touch Up.");
                endTouch();
                break;
        }

        if (!eventHandled) {
            // Passing the event on to View keeps the standard press handling of a clickable view.
            eventHandled = super.onTouchEvent(event);
        }

        return eventHandled;
    }


    /**
     * Routes the row highlight. In a group, the group records the highlighted item and redraws. In
     * a filter list, the row's background turns dark gray for an item and black for null.
     */
    private void setParentHighlightItem(ItemView item) {
        if (filterAdapter == null) {
            parentGroup.setHighlightItem(item);
            parentGroup.invalidate();
        } else {
            if (item != null) {
                filterRow.setBackgroundColor(0xff333333);
            } else {
                filterRow.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * Same routing for the mark-read shade: either the group's shade item, or the filter row's
     * left-margin shading when item is non-null.
     */
    private void setShadeItem(ItemView item) {
        if (filterAdapter == null) {
            parentGroup.setShadeItem(item);
        } else {
            filterRow.setShadeLeftMargin(item != null);
        }
    }

    /**
     * Finishes a gesture. It marks the item read if the threshold was crossed, and otherwise
     * resets the offset and drag distance; either way the shade and highlight are cleared.
     */
    private void endTouch() {
        if (gestureMarkRead) {
            markAsRead(true);
        } else {
            xOffset = 0;
            markReadDist = 0;
            clearCache();
        }
        setShadeItem(null);
        setParentHighlightItem(null);
        invalidate();
    }

    public boolean onDown(MotionEvent e) {
        // Each new touch starts with no pending mark-read and a zero drag sum.
        gestureMarkRead = false;
        scrollX = 0;
        // Returning false lets onTouchEvent pass the down event on to View's own handling.
        return false;
    }

    public void onShowPress(MotionEvent e) {
        setParentHighlightItem(this);
    }

    public boolean onSingleTapUp(MotionEvent e) {
        setParentHighlightItem(null);
        // Do click, in case we don't get a long press event
        doClick();
        return false;
    }

    /**
     * Tracks a horizontal drag on real items only; placeholder and settings rows return false. The
     * row follows the finger only after markReadXThreshold is passed. Past markReadXRequired it
     * shows the shade and arms marking read. E.g. a 120 px rightward drag makes scrollX -120 and
     * markReadDist 120.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        boolean eventHandled = false;
        if (!isEmptyOrSettingsItem()) {
            setParentHighlightItem(null);
            scrollX += distanceX;
            markReadDist = (int) (-scrollX);
            clearCache();
            if (markReadDist > Style.getStyle().markReadXThreshold) {
                xOffset = markReadDist;
                invalidate();
            } else {
                if (xOffset >= 0) {
                    invalidate();
                }
                xOffset = 0;
            }
            if (xOffset > Style.getStyle().markReadXRequired) {
                setShadeItem(this);
                // The !gestureMarkRead check makes the buzz happen once per crossing, not on every
                // scroll event after it.
                if (!gestureMarkRead && PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("doHapticFeedback", true)) {
                    Util.buzz(getContext());
                }
                gestureMarkRead = true;
            } else {
                setShadeItem(null);
                gestureMarkRead = false;
            }
            eventHandled = true;
        }
        return eventHandled;
    }

    public void onLongPress(MotionEvent e) {
        setParentHighlightItem(null);
        doClick();
    }

    /**
     * Only a rightward fling faster than FLING_THRESHOLD, and faster sideways than vertically,
     * arms marking read. Any fling ends the touch and is consumed.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        setParentHighlightItem(null);
        float velX = velocityX;
        float velY = Math.abs(velocityY);
        if (velX > FLING_THRESHOLD && velX > velY) {
            gestureMarkRead = true;
            if (PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("doHapticFeedback", true)) {
                Util.buzz(getContext());
            }
        }
        endTouch();
        return true;
    }


    /**
     * Empty and settings rows are never marked. The parent group does the marking and is told
     * whether the row belongs to the group itself rather than to a filter list; a filter list then
     * reloads its data.
     */
    public void markAsRead(boolean doEffects) {
        if (!this.isEmptyOrSettingsItem()) {
            Util.debug("I've been marked as read: " + data.id);
            parentGroup.markAsRead(data, this, filterAdapter == null);
            if (filterAdapter != null) {
                filterAdapter.reloadData();
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }


    /**
     * Opens the item. Empty rows launch the group intent, and settings rows open the preferences
     * screen for the group. Items with mini-reader text open the reader with the data object as an
     * extra and log a page view by view class. Other items launch getItemItent, showing a Not
     * Found dialog if starting it throws. Returns true only when that last launch is attempted.
     */
    private boolean doClick() {
        Util.debug("ItemView click.");
        if (!data.id.equals(ID_EMPTY)) {
            if (isSettingsItem()) {
                Util.debug("Opening settings for ");
                parentGroup.setJustLaunchedIntent(true);
                Intent intent = new Intent(getContext(), PreferencesActivity.class);
                Util.debug("Setting extra of group to: " + parentGroup.getSettingsGroupName());
                intent.putExtra(PreferencesActivity.SETTING_GROUP_KEY, parentGroup.getSettingsGroupName());
                getContext().startActivity(intent);
            } else {
                if (data.getMiniReaderText() != null) {
                    Intent intent = new Intent(getContext(), ReaderActivity.class);
                    intent.putExtra("dataObj", data);
                    if (getClass().equals(TwitterItemView.class)) {
                        GoogleAnalyticsTracker.getInstance().trackPageView("Read_Tweet");
                        TwitterItemView twitterItem = (TwitterItemView) this;
                        Util.debug("Setting twitter mode in reader");
                    } else if (getClass().equals(FacebookItemView.class)) {
                        GoogleAnalyticsTracker.getInstance().trackPageView("Read_Facebook");
                    } else {
                        GoogleAnalyticsTracker.getInstance().trackPageView("Read_News");
                    }
                    // Records this row on the home screen before the reader opens.
                    parentGroup.getSegment().getHomeScreen().setLastItemClicked(this);
                    getContext().startActivity(intent);
                } else {
                    Intent intent = getItemItent();
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Util.debug("Launching intent for item");
                        // Only groups that update on return get the just-launched flag here,
                        // whereas settings launches always set it.
                        if (parentGroup.isUpdateOnReturnFromIntent()) {
                            parentGroup.setJustLaunchedIntent(true);
                        }
                        try {
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            AlertDialog alert = new AlertDialog.Builder(getContext()).setTitle("Not Found").setMessage(
                                    "The application for this info type was not found on the phone.").setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        // The OK button only dismisses the dialog.
                                        public void onClick(DialogInterface d, int whichButton) {
                                        }
                                    }).create();
                            alert.show();
                        }
                        return true;
                    }
                }
            }
        } else {
            parentGroup.launchGroupIntent();
            Util.debug("Empty item touched, no effect.");
        }
        return false;
    }

    public String getItemId() {
        return data.id;
    }

    /**
     * Writes straight into the data object, so the order given by compareTo follows the new value.
     */
    public void setPriority(long priority) {
        data.priority = priority;
    }

    public long getPriority() {
        return data.priority;
    }

    public void savePosition() {
        oldPosition = getTop();
    }

    public int getOldPosition() {
        return oldPosition;
    }

    public String getIntentID() {
        return data.intentID;
    }

    public void setIntentID(String id) {
        data.intentID = id;
    }

    /**
     * Slides the row vertically into place over ANIMATION_SPEED ms: from one row height above when
     * inserted, and from one row height below otherwise.
     */
    public void animateMove(boolean inserted) {
        int ySource = -getMeasuredHeight();

        if (!inserted) {
            ySource = getMeasuredHeight();
        }

        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, ySource, Animation.ABSOLUTE,
                0.0f);
        anim.setDuration(ANIMATION_SPEED);
        startAnimation(anim);
    }

    public Intent getItemItent() {
        return null;
    }

    /**
     * Orders rows by how close priority is to the current time, on either side, with ties falling
     * back to id order. E.g. at time 1000, priorities 900 and 1200 give distances 100 and 200, so
     * the 900 row sorts first. Because the clock moves, the same pair can compare differently
     * later.
     */
    public int compareTo(ItemView obj) {
        long time = System.currentTimeMillis();
        long thisval = Math.abs(time - data.priority);
        long anotherval = Math.abs(time - obj.data.priority);
        int prio = ((thisval < anotherval) ? -1 : ((thisval == anotherval) ? 0 : 1));
        return prio == 0 ? data.id.compareTo(obj.data.id) : prio;
    }

    public boolean isEmptyOrSettingsItem() {
        return data.id.equals(ID_EMPTY) || data.id.startsWith(ID_SETTINGS_NEEDED);
    }

    public boolean isEmptyItem() {
        return data.id.equals(ID_EMPTY);
    }

    public boolean isSettingsItem() {
        return data.id.startsWith(ID_SETTINGS_NEEDED);
    }

    public abstract Class getInfoDataClass();

    /**
     * True once the current drag exceeds the mark-read distance, even before release.
     */
    public boolean isAboutToBeMarkedRead() {
        return markReadDist > Style.getStyle().markReadXRequired;
    }

}
