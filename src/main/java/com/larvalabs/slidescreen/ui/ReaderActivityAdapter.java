/*
 * Keeps an ordered list of database row IDs for one data type, either all rows of that type or a
 * list given by the caller. It answers count, item lookup and position-by-string-ID queries over
 * that list. getView returns null, so the adapter supplies data but no row views.
 */
package com.larvalabs.slidescreen.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;

public class ReaderActivityAdapter extends BaseAdapter {

    private int count;
    private Database database;
    private Class type;
    private ArrayList<Long> allRowIDs;
    private Context context;

    public ReaderActivityAdapter(Context context, Database database, Class type) {
        super();
        this.context = context;
        this.database = database;
        this.type = type;
        reloadData();
    }

    /**
     * Uses the caller's list as the row order, with no database query; the count is fixed at the
     * list's size at this point.
     */
    public ReaderActivityAdapter(Context context, Database database, Class type, ArrayList<Long> selectedIDs) {
        super();
        Util.debug("SlideScreen", "Loading reader dataset from list of IDs");
        this.context = context;
        this.database = database;
        this.type = type;
        count = selectedIDs.size();
        allRowIDs = selectedIDs;
        notifyDataSetChanged();
    }

    /**
     * With no unread items, one row with ID -1 is listed, so the count is never zero.
     */
    public void reloadData() {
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

    /**
     * Returns -1 when the database has no row for the string ID. indexOf also gives -1 when the
     * row exists but is not in this list.
     */
    public int getIndexForItemId(String id) {
        long objId = database.getRowId(id, type);
        int index;
        if (objId == -1) index = -1;
        else {
            index = allRowIDs.indexOf(objId);
            Util.debug("SlideScreen", "Found object at index "+index);
        }
        return index;
    }

    public int getCount() {
        return count;
    }

    public Object getItem(int position) {
        return database.getDataByRowID(allRowIDs.get(position), type);
    }

    public long getItemId(int position) {
        return allRowIDs.get(position);
    }

    /**
     * Always null; nothing here builds a view for a position.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        return null;
    }

    /**
     * Returns the adapter's own list, so changes made through it change what the adapter reports.
     */
    public ArrayList<Long> getAllRowIDs() {
        return allRowIDs;
    }
}
