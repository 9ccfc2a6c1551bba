/*
 * Supplies the rows for one group's filter list. reloadData asks the Database for the unread count
 * and the row IDs of the group's type. getView looks up each row ID as an InfoData, builds that
 * item's ItemView and wraps it in a FilterRow. A FilterRow holds a colored bar, a spacer and the
 * item. When the count is zero, a single ID of -1 is listed, and any row whose lookup returns null
 * shows a "No items." text item.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.TextInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.item.TextItemView;

import java.util.ArrayList;
import java.util.List;

public class FilterListAdapter extends BaseAdapter {

    private int count;
    private Database database;
    private List<Long> allRowIDs;
    private Context context;
    private GroupView groupView;

    /**
     * Horizontal row on black with three children: a bar in the group color, an empty spacer, and
     * the item view. The bar and spacer together are exactly groupLeftMargin wide.
     */
    public static class FilterRow extends LinearLayout {

        private View leftMargin;
        private ItemView itemView;
        private int color;
        private int shadeColor;
        boolean shadeLeftMargin = false;

        public FilterRow(Context context, int color, ItemView itemView) {
            super(context);
            this.color = color;
            // Darker bar color for the shaded state: each RGB channel is scaled by 0.55 and
            // truncated, and alpha is forced opaque, so a channel of 200 becomes 110.
            shadeColor = Color.argb(255, (int) (Color.red(color)*0.55f), (int) (Color.green(color)*0.55f), (int) (Color.blue(color)*0.55f));
            this.itemView = itemView;
            setOrientation(HORIZONTAL);
            setBackgroundColor(Color.BLACK);
            Style style = Style.getStyle();

            leftMargin= new View(context);
            leftMargin.setBackgroundColor(color);
            leftMargin.setLayoutParams(new LinearLayout.LayoutParams(style.groupColorBarWidth,
                                                                     ViewGroup.LayoutParams.FILL_PARENT));
            addView(leftMargin);
            // Spacer width makes bar plus spacer equal groupLeftMargin, e.g. a margin of 20 and a
            // bar of 4 give a 16 px spacer.
            int leftMarginSize = style.groupLeftMargin - style.groupColorBarWidth;
            View roomLeftView = new View(context);
            LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(leftMarginSize, ViewGroup.LayoutParams.FILL_PARENT);
            roomLeftView.setLayoutParams(marginLayoutParams);
            addView(roomLeftView);

            addItemView(itemView, style);
        }

        private void addItemView(ItemView itemView, Style style) {
            // The item takes the remaining width, e.g. 480 - 20 - 10 = 450 for a 480 px screen
            // with margins of 20 and 10.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(style.screenWidth-style.groupLeftMargin - style.globalRightMargin, ViewGroup.LayoutParams.FILL_PARENT));
            // Gives the item view a back-reference to the row that hosts it.
            itemView.setFilterRow(this);
            addView(itemView);
        }

        public ItemView getItemView() {
            return itemView;
        }

        /**
         * Used when a recycled row is reused for another item. The old item view is removed first,
         * so the row keeps exactly three children.
         */
        public void setItemView(ItemView itemView) {
            removeView(this.itemView);
            this.itemView = itemView;
            addItemView(itemView, Style.getStyle());
        }

        public boolean isShadeLeftMargin() {
            return shadeLeftMargin;
        }

        /**
         * Switches the bar between the darkened and the original color, then invalidates the bar
         * so it redraws.
         */
        public void setShadeLeftMargin(boolean shadeLeftMargin) {
            this.shadeLeftMargin = shadeLeftMargin;
            if (shadeLeftMargin) {
                leftMargin.setBackgroundColor(shadeColor);
            }
            else {
                leftMargin.setBackgroundColor(color);
            }
            leftMargin.invalidate();
        }
    }


    public FilterListAdapter(Context context, Database database, GroupView groupView) {
        super();
        this.context = context;
        this.database = database;
        this.groupView = groupView;
        reloadData();
    }

    /**
     * getCount reports this count, and list positions index into allRowIDs. notifyDataSetChanged
     * then makes any attached list ask for its rows again.
     */
    public void reloadData() {
        Class type = groupView.getType();
        count = database.getUnreadCount(type);
        if (count != 0) {
            allRowIDs = database.getAllRowIDsForType(type);
        }
        else {
            // Single placeholder row shown when there is nothing to list
            count = 1;
            allRowIDs = new ArrayList<Long>();
            allRowIDs.add(-1L);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        // Each call runs a fresh database lookup; nothing is cached.
        return database.getDataByRowID(allRowIDs.get(position), groupView.getType());
    }

    public long getItemId(int position) {
        return allRowIDs.get(position);
    }

    /**
     * A new ItemView is built on every call, and only the FilterRow is recycled. The cast on
     * convertView expects the list to hand back only rows this adapter made.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        long itemID = allRowIDs.get(position);
        InfoData data = database.getDataByRowID(itemID, groupView.getType());
        ItemView itemView;
        if (data != null) {
            itemView = data.makeItemView(context);
            itemView.setParentGroup(groupView);
            itemView.setFilterAdapter(this);
        }
        else {
            // Any null lookup, including the -1 ID, shows this text item so the list is never
            // empty.
            itemView = new TextItemView(context, new TextInfo("*EMPTY*", 0L, null, "No items."));
            itemView.setParentGroup(groupView);
            itemView.setFilterAdapter(this);
        }
        Object retval;
        if (convertView == null) {
            // The bar color is fixed when a row is created, so a recycled row keeps the color it
            // was made with.
            retval = new FilterRow(context, groupView.getColor(), itemView);
        }
        else {
            ((FilterRow)convertView).setBackgroundColor(Color.BLACK);
            ((FilterRow)convertView).setItemView(itemView);
            retval = convertView;
        }

        return (View)retval;
    }

}
