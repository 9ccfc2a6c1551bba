package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.drawable.IndeterminateProgress;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TextInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.TextItemView;
import com.larvalabs.slidescreen.util.IntentUtil;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * One group of items of one type (calls, SMS, news...): a colour bar on the left, the item views
 * in rows of Style.itemSize, and in the right margin the group icon with the unread count and a
 * loading indicator. A group without items shows an empty item. The segment decides how many
 * rows the group gets; items beyond them are laid out below its bottom, where they are clipped.
 */
public class GroupView<T extends InfoData> extends ViewGroup {

    protected Database database;
    private Class<T> type;
    private String name;
    private int color;
    private int shadeColor;
    private int groupImageColor;
    private Bitmap icon;
    private boolean updateOnReturnFromIntent;
    private boolean showUnreadCount;
    private String settingsGroupName;
    private Intent[] mainIntents;
    private Intent[] longPressIntents = new Intent[0];
    private Segment segment;
    private boolean justLaunchedIntent = false;
    private boolean serviceEnabled = true;
    private boolean overwriteMode = false;
    private boolean itemsLayoutRequired = false;
    private int unreadCount = 0;
    private IndeterminateProgress progress;
    private Runnable pendingUpdate;

    /**
     * The item views in row order. The empty item is a child only while this is empty.
     */
    private ArrayList<ItemView<T>> items = new ArrayList<ItemView<T>>();
    private ItemView emptyItem;
    private ItemView highlightItem;
    private ItemView shadeItem;

    /**
     * Set when the items change with effects. The next layout then slides in the new rows and
     * moves the others from their saved positions.
     */
    private boolean animateNextLayout = false;
    private HashSet<ItemView> insertedItems = new HashSet<ItemView>();

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect textBounds = new Rect();
    private GestureDetector iconGestures;

    /**
     * @param color the colour bar's colour
     * @param groupImageColor the colour of the unread count circle on the icon
     * @param updateOnReturnFromIntent after one of the group's apps was launched from here, the
     *                                 group is updated when the home screen starts again
     * @param showUnreadCount whether the icon carries the number of unread items
     * @param settingsGroupName the key of the group's settings screen, or null
     * @param mainIntents what a tap on the icon or on the empty item opens: the first that an
     *                    installed app handles
     */
    public GroupView(Context context, Database database, Class<T> type, String name, int color, int groupImageColor, int iconResId,
                     boolean updateOnReturnFromIntent, boolean showUnreadCount, String settingsGroupName, Intent... mainIntents) {
        super(context);
        this.database = database;
        this.type = type;
        this.name = name;
        this.color = color;
        // The same darkening as a filter row's bar, e.g. (200, 100, 0) becomes (110, 55, 0).
        this.shadeColor = Color.argb(255, (int) (Color.red(color) * 0.55f), (int) (Color.green(color) * 0.55f), (int) (Color.blue(color) * 0.55f));
        this.groupImageColor = groupImageColor;
        this.icon = BitmapFactory.decodeResource(getResources(), iconResId);
        this.updateOnReturnFromIntent = updateOnReturnFromIntent;
        this.showUnreadCount = showUnreadCount;
        this.settingsGroupName = settingsGroupName;
        this.mainIntents = mainIntents;
        setBackgroundColor(Color.BLACK);
        setWillNotDraw(false);

        emptyItem = makeEmptyItem();
        addView(emptyItem);

        iconGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Only touches on the icon are taken; the items handle their own.
                return e.getX() >= getWidth() - Style.getStyle().groupRightMargin && e.getY() < Style.getStyle().itemSize;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                launchGroupIntent();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressIntents.length > 0) {
                    Util.buzz(getContext());
                    launchFirstResolving(longPressIntents);
                }
            }
        });
    }

    private ItemView<T> makeItemView(T data) {
        ItemView<T> view = data.makeItemView(getContext());
        view.setParentGroup(this);
        return view;
    }

    private ItemView makeEmptyItem() {
        ItemView view = new TextItemView(getContext(), new TextInfo(ItemView.ID_EMPTY, 0L, null, "No items."));
        view.setParentGroup(this);
        return view;
    }

    /**
     * Shows exactly these items, nearest to now first. Views of items that are still shown
     * unchanged are kept. In overwrite mode every item gets a new view in place, without effects.
     *
     * @param animate slide new rows in and move the kept ones to their new rows
     */
    public void addViewsFromInfoItems(ArrayList<T> infoItems, boolean animate) {
        ArrayList<ItemView<T>> views = new ArrayList<ItemView<T>>();
        for (T data : infoItems) {
            ItemView<T> view = overwriteMode ? null : findItemView(data);
            views.add(view != null ? view : makeItemView(data));
        }
        Collections.sort(views);
        setItemViews(views, animate && !overwriteMode);
        checkUnreads();
    }

    /**
     * A view that shows equal data (same id, identical contents).
     */
    private ItemView<T> findItemView(T data) {
        for (ItemView<T> view : items) {
            if (view.getData().equals(data)) {
                return view;
            }
        }
        return null;
    }

    private ItemView<T> findItemView(String id) {
        for (ItemView<T> view : items) {
            if (view.getItemId().equals(id)) {
                return view;
            }
        }
        return null;
    }

    private void setItemViews(ArrayList<ItemView<T>> views, boolean animate) {
        insertedItems.clear();
        for (ItemView<T> view : items) {
            view.savePosition();
            if (!views.contains(view)) {
                removeView(view);
            }
        }
        for (ItemView<T> view : views) {
            if (!items.contains(view)) {
                addView(view);
                insertedItems.add(view);
            }
        }
        items = views;
        if (items.isEmpty()) {
            if (emptyItem.getParent() == null) {
                addView(emptyItem);
            }
        } else {
            removeView(emptyItem);
        }
        if (!items.contains(highlightItem)) {
            highlightItem = null;
        }
        if (!items.contains(shadeItem)) {
            shadeItem = null;
        }
        animateNextLayout = animate;
        requestLayout();
        invalidate();
    }

    /**
     * Called by an item view that was swiped (doEffects true) or by a filter list row (false).
     * The item is marked read in the database and by the subclass's markAsReadHandler. The
     * group's own view of it then leaves, sliding out to the right with effects, and the next
     * stored unread item of the type takes the freed row.
     */
    public void markAsRead(final T data, ItemView<T> view, boolean doEffects) {
        database.markRead(data);
        markAsReadHandler(data);
        if (unreadCount > 0) {
            unreadCount--;
            invalidate();
        }
        final ItemView<T> ownView = findItemView(data.id);
        if (ownView == null) {
            return;
        }
        if (!doEffects) {
            removeReadItem(ownView, false);
            return;
        }
        TranslateAnimation slideOut = new TranslateAnimation(0, getWidth(), 0, 0);
        slideOut.setDuration(ItemView.ANIMATION_SPEED);
        slideOut.setFillAfter(true);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Views may not be removed while the animation is being drawn.
                post(new Runnable() {
                    public void run() {
                        ownView.clearAnimation();
                        removeReadItem(ownView, true);
                    }
                });
            }
        });
        ownView.startAnimation(slideOut);
    }

    /**
     * Subclasses mark the item read on its service here.
     */
    protected void markAsReadHandler(T data) {
    }

    private void removeReadItem(ItemView<T> view, boolean animate) {
        if (!items.contains(view)) {
            return;
        }
        ArrayList<ItemView<T>> views = new ArrayList<ItemView<T>>(items);
        views.remove(view);
        T next = findNextStoredItem(view.getItemId());
        if (next != null) {
            views.add(makeItemView(next));
        }
        setItemViews(views, animate);
    }

    /**
     * The first unread item of the type, in priority order, that is not shown. The item just read
     * is skipped too, since the database may not have written its read flag yet.
     */
    @SuppressWarnings("unchecked")
    private T findNextStoredItem(String readId) {
        for (Long rowId : database.getAllRowIDsForType(type)) {
            InfoData data = database.getDataByRowID(rowId, type);
            if (data != null && !data.id.equals(readId) && findItemView(data.id) == null) {
                return (T) data;
            }
        }
        return null;
    }

    public void checkUnreads() {
        unreadCount = database.getUnreadCount(type);
        invalidate();
    }

    /**
     * Asks the update service for this group's data after delaySeconds. Unless forced, only a
     * type that was never updated asks, so an empty group does not ask again on every reload.
     */
    public void scheduleUpdate(int delaySeconds, final boolean force) {
        removeCallbacks(pendingUpdate);
        pendingUpdate = new Runnable() {
            public void run() {
                if (force || database.getLastRuntimeForType(type) == 0) {
                    Util.debug("Requesting update for " + name);
                    SlideScreen.requestUpdate(getContext(), type.getName());
                }
            }
        };
        postDelayed(pendingUpdate, delaySeconds * 1000L);
    }

    /**
     * Opens the first of the main intents that an installed app handles.
     */
    public void launchGroupIntent() {
        launchFirstResolving(mainIntents);
    }

    /**
     * When no app handles any of them, launching the first shows a toast.
     */
    private void launchFirstResolving(Intent[] intents) {
        for (Intent intent : intents) {
            if (getContext().getPackageManager().resolveActivity(intent, 0) != null) {
                if (updateOnReturnFromIntent) {
                    justLaunchedIntent = true;
                }
                IntentUtil.launchIntent(getContext(), intent);
                return;
            }
        }
        IntentUtil.launchIntent(getContext(), intents[0]);
    }

    public void setLoading(boolean loading) {
        if (loading && progress == null) {
            progress = new IndeterminateProgress(0, 0, (int) (10 * Style.getStyle().scaleFactor), this);
            positionProgress();
            // Its first frame was asked for before verifyDrawable knew it, so start it here.
            progress.run();
        } else if (!loading && progress != null) {
            progress.setAnimate(false);
            unscheduleDrawable(progress);
            progress = null;
        }
        invalidate();
    }

    /**
     * The loading indicator sits left of the icon, centred on it.
     */
    private void positionProgress() {
        int w = progress.getIntrinsicWidth();
        int h = progress.getIntrinsicHeight();
        int x = getIconLeft() - w - (int) (2 * Style.getStyle().scaleFactor);
        int y = getIconTop() + (icon.getHeight() - h) / 2;
        progress.setBounds(x, y, x + w, y + h);
    }

    private int getIconLeft() {
        int margin = Style.getStyle().groupRightMargin;
        return getWidth() - margin + (margin - icon.getWidth()) / 2;
    }

    private int getIconTop() {
        return (Style.getStyle().itemSize - icon.getHeight()) / 2;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == progress || super.verifyDrawable(who);
    }

    /**
     * Stops the loading animation and a pending update request, and drops the items' caches.
     */
    public void destroy() {
        setLoading(false);
        removeCallbacks(pendingUpdate);
        for (ItemView<T> item : items) {
            item.clearCache();
        }
    }

    /**
     * The item views are made again, so that they take the new item size.
     */
    private void rebuildItemViews() {
        removeAllViewsInLayout();
        ArrayList<ItemView<T>> rebuilt = new ArrayList<ItemView<T>>();
        for (ItemView<T> item : items) {
            ItemView<T> view = makeItemView(item.getData());
            rebuilt.add(view);
            addViewInLayout(view, -1, generateDefaultLayoutParams());
        }
        items = rebuilt;
        emptyItem = makeEmptyItem();
        if (items.isEmpty()) {
            addViewInLayout(emptyItem, -1, generateDefaultLayoutParams());
        }
        highlightItem = null;
        shadeItem = null;
        insertedItems.clear();
        animateNextLayout = false;
        itemsLayoutRequired = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (itemsLayoutRequired) {
            rebuildItemViews();
        }
        Style style = Style.getStyle();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int itemWidthSpec = MeasureSpec.makeMeasureSpec(width - style.groupLeftMargin - style.groupRightMargin, MeasureSpec.EXACTLY);
        int itemHeightSpec = MeasureSpec.makeMeasureSpec(style.itemSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(itemWidthSpec, itemHeightSpec);
        }
        int wanted = Math.max(1, items.size()) * style.itemSize;
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Style style = Style.getStyle();
        int itemSize = style.itemSize;
        int right = r - l - style.groupRightMargin;
        if (items.isEmpty()) {
            emptyItem.layout(style.groupLeftMargin, 0, right, itemSize);
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).layout(style.groupLeftMargin, i * itemSize, right, (i + 1) * itemSize);
        }
        if (animateNextLayout) {
            // Rows that are hidden below the bottom are not animated.
            for (ItemView<T> item : items) {
                if (item.getBottom() > b - t) {
                    break;
                }
                if (insertedItems.contains(item)) {
                    item.animateMove(true);
                } else if (item.getTop() != item.getOldPosition()) {
                    item.animateMove(item.getTop() > item.getOldPosition());
                }
            }
            animateNextLayout = false;
        }
        insertedItems.clear();
        if (progress != null) {
            positionProgress();
        }
    }

    /**
     * A row being swiped is drawn shifted right by its drag distance, under the icon column.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        canvas.save();
        canvas.clipRect(0, 0, getWidth() - Style.getStyle().groupRightMargin, getHeight());
        canvas.translate(((ItemView) child).getXOffset(), 0);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Style style = Style.getStyle();
        int barWidth = style.groupColorBarWidth;

        paint.setColor(color);
        canvas.drawRect(0, 0, barWidth, getHeight(), paint);
        // The bar is darker beside an item that will be marked read when released.
        if (shadeItem != null) {
            paint.setColor(shadeColor);
            canvas.drawRect(0, shadeItem.getTop(), barWidth, shadeItem.getBottom(), paint);
        }
        if (highlightItem != null) {
            paint.setColor(ItemView.COLOR_BG_HIGHLIGHT_GRAY);
            canvas.drawRect(barWidth, highlightItem.getTop(), highlightItem.getRight(), highlightItem.getBottom(), paint);
        }

        int iconLeft = getIconLeft();
        int iconTop = getIconTop();
        canvas.drawBitmap(icon, iconLeft, iconTop, null);

        if (showUnreadCount && unreadCount > 0) {
            // A circle centred on the icon's top right corner, wide enough for the digits.
            String count = Integer.toString(unreadCount);
            style.circleFont.getTextBounds(count, 0, count.length(), textBounds);
            float radius = Math.max(style.circleFont.getTextSize() * 0.7f, textBounds.width() / 2f + 3 * style.scaleFactor);
            float cx = iconLeft + icon.getWidth();
            float cy = iconTop + radius / 2;
            paint.setColor(groupImageColor);
            canvas.drawCircle(cx, cy, radius, paint);
            canvas.drawText(count, cx - textBounds.exactCenterX() + style.unreadCircleFixX, cy - textBounds.exactCenterY() + style.unreadCircleFixY, style.circleFont);
        }

        if (progress != null) {
            progress.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return iconGestures.onTouchEvent(event);
    }

    public ArrayList<ItemView<T>> getItems() {
        return items;
    }

    public Class<T> getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Segment getSegment() {
        return segment;
    }

    public void setSegment(Segment segment) {
        this.segment = segment;
    }

    public String getSettingsGroupName() {
        return settingsGroupName;
    }

    public boolean isJustLaunchedIntent() {
        return justLaunchedIntent;
    }

    public void setJustLaunchedIntent(boolean justLaunchedIntent) {
        this.justLaunchedIntent = justLaunchedIntent;
    }

    public boolean isUpdateOnReturnFromIntent() {
        return updateOnReturnFromIntent;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    /**
     * Only a flag, since this may be called off the UI thread. The segment gives a disabled
     * group no rows on its next measure.
     */
    public void setServiceEnabled(boolean serviceEnabled) {
        this.serviceEnabled = serviceEnabled;
    }

    public void setHighlightItem(ItemView item) {
        highlightItem = item;
    }

    public void setShadeItem(ItemView item) {
        if (shadeItem != item) {
            shadeItem = item;
            invalidate();
        }
    }

    /**
     * Set when the item size changed: the item views are made again on the next measure.
     */
    public void setItemsLayoutRequired(boolean itemsLayoutRequired) {
        this.itemsLayoutRequired = itemsLayoutRequired;
    }

    public void setLongPressIntents(Intent... longPressIntents) {
        this.longPressIntents = longPressIntents;
    }

    public void setOverwriteMode(boolean overwriteMode) {
        this.overwriteMode = overwriteMode;
    }
}
