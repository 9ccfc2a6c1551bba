/*
 * Stacks its groups top to bottom, each given a height in whole item rows. Once a filter group is
 * set, a black ListView fed by a FilterListAdapter covers the whole segment instead. onMeasure
 * decides the rows, onLayout places the groups at their measured heights, and dispatchDraw paints
 * an optional shadow over the children. setFilterGroup adds, reuses or removes the list and
 * requests a layout, so the next measure pass switches modes.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ListView;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.item.ItemView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One half of the home screen: its enabled groups stacked vertically, or, in filter mode, the
 * full list of one group.
 */
public class Segment extends ViewGroup {

    private boolean top;
    private SlideScreen homeScreen;
    private MainView main; // the main view this segment sits in
    /**
     * Kept in constructor order, which is also the vertical order; onMeasure indexes its rows
     * array by position in this list.
     */
    private ArrayList<GroupView> groups = new ArrayList<GroupView>();
    private GroupView filterGroup;
    private FilterListAdapter filterAdapter;
    private ListView filterList;
    private GradientDrawable shadowTop;

    public Segment(Context context, boolean top, SlideScreen homeScreen, GroupView... groups) {
        super(context);
        this.top = top;
        this.homeScreen = homeScreen;
        for (GroupView group : groups) {
            this.groups.add(group);
            addView(group);
        }
    }

    /**
     * Every group is first given one row, so an empty group still shows its empty item. The rows
     * left over go to the remaining items of all groups, nearest to now first. An EXACTLY height
     * counts a partly visible last row, which is drawn clipped. An AT_MOST height counts only
     * whole rows, and the segment shrinks to the rows it uses. For example, 5 rows for three
     * groups holding 3, 0 and 2 items give each group one row, and the last two rows go to the two
     * items nearest to now among the other three.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        int itemSize = Style.getStyle().itemSize;
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // Stays all zero in filter mode, so every group is measured to zero height beneath the
        // list.
        int[] rows = new int[groups.size()];

        if (filterList != null) {
            // The list takes the whole segment and the groups get no rows.
            filterList.measure(widthSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        } else {
            // Row budget: with 100 px rows, EXACTLY 250 gives 3 (the third clipped), AT_MOST 250
            // gives 2, and UNSPECIFIED sets no limit.
            int free = mode == MeasureSpec.EXACTLY ? (size + itemSize - 1) / itemSize
                    : mode == MeasureSpec.AT_MOST ? size / itemSize : Integer.MAX_VALUE;
            ArrayList<ItemView> rest = new ArrayList<ItemView>();
            // Earlier groups take their guaranteed row first, so when rows run out the later
            // groups get none. A disabled group gets no row, and its items never join rest.
            for (int i = 0; i < groups.size() && free > 0; i++) {
                GroupView group = groups.get(i);
                if (group.isServiceEnabled()) {
                    rows[i] = 1;
                    free--;
                    ArrayList<ItemView> items = group.getItems();
                    if (items.size() > 1) {
                        rest.addAll(items.subList(1, items.size()));
                    }
                }
            }
            // Relies on ItemView's natural ordering; the leftover rows go to the front of this
            // sorted list.
            Collections.sort(rest);
            for (int i = 0; i < free && i < rest.size(); i++) {
                // rows is indexed by the parent group's position, so each item's parent group must
                // be one of this segment's groups.
                rows[groups.indexOf(rest.get(i).getParentGroup())]++;
            }
        }

        int used = 0;
        for (int i = 0; i < groups.size(); i++) {
            // Every group is measured here, including disabled ones and those under the filter
            // list, at exactly its row count times the item height.
            groups.get(i).measure(widthSpec, MeasureSpec.makeMeasureSpec(rows[i] * itemSize, MeasureSpec.EXACTLY));
            used += rows[i] * itemSize;
        }
        // In AT_MOST or UNSPECIFIED mode outside filter mode, the segment reports only the rows it
        // used; e.g. two 100 px rows give 200.
        boolean fill = mode == MeasureSpec.EXACTLY || filterList != null;
        setMeasuredDimension(width, fill ? size : used);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A group with zero rows takes no space, so the next group starts at the same y.
        int y = 0;
        for (GroupView group : groups) {
            int h = group.getMeasuredHeight();
            group.layout(0, y, r - l, y + h);
            y += h;
        }
        if (filterList != null) {
            // Covers the whole segment over the groups; it was added as the last child, so it is
            // drawn on top of them.
            filterList.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadowTop != null) {
            // Bounds are set on every draw so the shadow follows the current width; its height
            // comes from the style.
            shadowTop.setBounds(0, 0, getWidth(), Style.getStyle().getShadowSize());
            shadowTop.draw(canvas);
        }
    }

    /**
     * Shows the group's full list in place of the groups, or the groups again for null. Returns
     * true when this changed what the segment shows.
     */
    public boolean setFilterGroup(GroupView group, Database database) {
        // Setting the same group again, or null while not filtering, changes nothing and reports
        // false.
        if (group == filterGroup) {
            return false;
        }
        filterGroup = group;
        if (group == null) {
            // The list is discarded rather than hidden, so the next filter group builds a new one.
            removeView(filterList);
            filterList = null;
            filterAdapter = null;
        } else {
            // Switching straight from one filter group to another reuses the list and only
            // replaces its adapter.
            if (filterList == null) {
                filterList = new ListView(getContext());
                filterList.setBackgroundColor(Color.BLACK);
                // The cache colour hint matches the black background used while scrolling.
                filterList.setCacheColorHint(Color.BLACK);
                addView(filterList);
            }
            filterAdapter = new FilterListAdapter(getContext(), database, group);
            filterList.setAdapter(filterAdapter);
        }
        // Makes onMeasure run again, so the groups either collapse under the list or get their
        // rows back.
        requestLayout();
        invalidate();
        return true;
    }

    /**
     * Does nothing outside filter mode, because the adapter exists only while a filter group is
     * set.
     */
    public void reloadFilterData() {
        if (filterAdapter != null) {
            filterAdapter.reloadData();
        }
    }

    public boolean isInFilterMode() {
        return filterGroup != null;
    }

    public ArrayList<GroupView> getAllGroups() {
        // Returns the live list rather than a copy, so changes to it affect the next measure.
        return groups;
    }

    public boolean isTop() {
        return top;
    }

    public SlideScreen getHomeScreen() {
        return homeScreen;
    }

    public void setMain(MainView main) {
        this.main = main;
    }

    /**
     * Draws a shadow along the top edge, over the groups.
     */
    public void setShadowTopEnabled(boolean enabled) {
        // The gradient fades from the given colour at the top edge to fully transparent below.
        // Disabling drops the drawable, and dispatchDraw then skips the shadow.
        shadowTop = enabled ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xAA000000, 0}) : null;
        invalidate();
    }
}
