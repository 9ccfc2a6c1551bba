/*
 * Wraps one SQLite file behind a per-process singleton. Callers write each group's items through
 * updateData, the flag setters and the settings setters. They read items back through getters
 * built on queryItems, which always sort by the distance of each priority from the current time.
 * Every stored item round-trips as a marshalled Parcel, so the blob format follows InfoData's
 * parcel layout, and rows are keyed by the Java class name of the item type plus the item id.
 */
package com.larvalabs.slidescreen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.text.TextUtils;

import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.service.CallService;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.util.TestData;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Stores the items of every group generically: each row holds the item's class name, id,
 * priority, read flags and the item's own parcel, rebuilt through InfoData.CREATOR. A second
 * table holds Google accounts, tokens and the last run time of each type.
 */
public class Database {

    private static final String TAG = Constants.TAG_DATABASE;
    private static final String DATABASE_NAME = "slidescreen.db";
    /**
     * Raising this runs onUpgrade, which drops both tables, so the accounts, tokens and run times
     * in settings are lost along with the items.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String ITEMS = "items";
    private static final String SETTINGS = "settings";
    /**
     * The UNIQUE pair allows one row per item id within a type; read and mark_on_service default
     * to 0, so insert() leaves new items unread and not queued.
     */
    private static final String CREATE_ITEMS = "CREATE TABLE " + ITEMS + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, item_id TEXT NOT NULL, "
            + "priority INTEGER NOT NULL, read INTEGER NOT NULL DEFAULT 0, "
            + "mark_on_service INTEGER NOT NULL DEFAULT 0, data BLOB NOT NULL, UNIQUE (type, item_id))";
    /**
     * Key/value store keyed on name, so setSetting's replace-on-conflict overwrites an earlier
     * value.
     */
    private static final String CREATE_SETTINGS = "CREATE TABLE " + SETTINGS + " (name TEXT PRIMARY KEY, value TEXT)";
    /**
     * Priority order, as ItemView sorts: the priority (a time) nearest the bound time, in either
     * direction, first.
     */
    private static final String ORDER = " ORDER BY ABS(? - priority), _id DESC";

    private static Database instance;
    private static Handler writerHandler;

    private final Context context;
    private final SQLiteOpenHelper helper;
    /**
     * Written only inside the helper's onCreate, which the constructor's first open triggers for a
     * new file.
     */
    private boolean databaseWasInitialized = false;

    /**
     * One instance per process (the application context is the same for the whole process).
     */
    public static synchronized Database getDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        // The comparison is by identity; within one process getApplicationContext returns the same
        // object, so the instance is normally built once.
        if (instance == null || instance.context != appContext) {
            instance = new Database(appContext);
        }
        return instance;
    }

    /**
     * All writes are posted here, so they run one at a time and in order.
     */
    public static synchronized Handler getWriterHandler() {
        // Built on first use; the HandlerThread is started once and not stopped here, so it lives
        // as long as the process.
        if (writerHandler == null) {
            HandlerThread writerThread = new HandlerThread("Database Writer");
            writerThread.start();
            writerHandler = new Handler(writerThread.getLooper());
        }
        return writerHandler;
    }

    private Database(Context context) {
        this.context = context;
        this.helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            public void onCreate(SQLiteDatabase db) {
                Util.debug(TAG, "Creating database tables.");
                db.execSQL(CREATE_ITEMS);
                db.execSQL(CREATE_SETTINGS);
                databaseWasInitialized = true;
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + SETTINGS);
                // Recreating through onCreate also sets databaseWasInitialized, so an upgraded
                // file reads as freshly initialized, which it is after the drops.
                onCreate(db);
            }
        };
        // Opening now runs onCreate when the file is new, which sets the initialized flag.
        helper.getWritableDatabase();
    }

    /**
     * True when the tables were created by this process, so nothing has been stored yet.
     */
    public boolean isDatabaseWasInitialized() {
        return databaseWasInitialized;
    }

    /**
     * Writes the service's latest items of one type. New ids are inserted; stored items that
     * changed (InfoData.equals) get the new data and priority but keep their read flags; items in
     * skip are not written; ids in idsToDelete are deleted. In replace mode the stored items of
     * the type that are neither in items nor in skip are deleted too, except the voicemail item.
     *
     * @return true if any row changed.
     */
    public <T extends InfoData> boolean updateData(List<T> items, HashSet<String> idsToDelete, HashSet<T> skip, Class<T> type, boolean replaceMode) {
        // Every row written here is keyed by the requested type's name, not by each item's runtime
        // class.
        String typeName = type.getName();
        HashSet<String> skipIds = new HashSet<String>();
        for (T item : skip) {
            skipIds.add(item.id);
        }
        // keepIds starts with the skipped ids so that, in replace mode, skipped items survive even
        // when they are absent from items; the loop below adds every listed id.
        HashSet<String> keepIds = new HashSet<String>(skipIds);
        int inserted = 0, updated = 0, deleted = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction: the inserts, updates and deletes below commit together, or none of them
        // does.
        db.beginTransaction();
        try {
            for (T item : items) {
                keepIds.add(item.id);
                if (skipIds.contains(item.id)) {
                    continue;
                }
                // Each item costs a full read and unparcel; unchanged items (InfoData.equals)
                // cause no write and keep their row.
                InfoData stored = getData(item.id, type);
                if (stored == null) {
                    insert(db, item, typeName);
                    inserted++;
                } else if (!item.equals(stored)) {
                    ContentValues values = new ContentValues();
                    values.put("priority", item.priority);
                    values.put("data", toBytes(item));
                    // An update keeps the row's _id, so row ids already handed out by
                    // getAllRowIDsForType still find the item.
                    db.update(ITEMS, values, "type=? AND item_id=?", new String[] { typeName, item.id });
                    updated++;
                }
            }
            // Deletions run after the inserts, so an id that is in both items and idsToDelete ends
            // up removed.
            for (String id : idsToDelete) {
                deleted += db.delete(ITEMS, "type=? AND item_id=?", new String[] { typeName, id });
            }
            // Example: items a and c, skip b, stored a, b, d and the voicemail id; keepIds is {b,
            // a, c}, so only d is collected and deleted.
            if (replaceMode) {
                // Ids are gathered first and deleted after the cursor closes, so no rows are
                // removed while the cursor is still reading them.
                ArrayList<String> missing = new ArrayList<String>();
                Cursor cursor = db.rawQuery("SELECT item_id FROM " + ITEMS + " WHERE type=?", new String[] { typeName });
                try {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        // The voicemail item stays until setVoicemail(false).
                        if (!keepIds.contains(id) && !CallService.VOICEMAIL_ID.equals(id)) {
                            missing.add(id);
                        }
                    }
                } finally {
                    cursor.close();
                }
                for (String id : missing) {
                    deleted += db.delete(ITEMS, "type=? AND item_id=?", new String[] { typeName, id });
                }
            }
            // Without this mark endTransaction rolls back, so an exception anywhere above leaves
            // the table unchanged and propagates to the caller.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Util.debug(TAG, "Updated " + typeName + ": " + inserted + " inserted, " + updated + " updated, " + deleted + " deleted.");
        // db.delete counts the rows it removed, so an idsToDelete id that was never stored adds 0
        // and on its own reports no change.
        return inserted + updated + deleted > 0;
    }

    public boolean hasData(String id, Class type) {
        return getRowId(id, type) != -1;
    }

    /**
     * The stored item with this id, read or not; null when absent.
     */
    public <T extends InfoData> T getData(String id, Class<T> type) {
        // At most one row matches because (type, item_id) is unique; the cast to T holds when the
        // stored blob unparcels to that class.
        List<InfoData> found = queryItems("type=? AND item_id=?", new String[] { type.getName(), id }, 1);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    /**
     * The max unread items nearest now in priority over the types of all the given groups (the
     * caller drops the items of disabled groups).
     */
    public List<InfoData> getDataForTypes(int max, List<? extends GroupView> groups) {
        String[] args = new String[groups.size()];
        StringBuilder in = new StringBuilder();
        // One placeholder per group: three groups give "?,?,?" and three class-name arguments, to
        // which queryItems appends the current time and max.
        for (int i = 0; i < args.length; i++) {
            args[i] = groups.get(i).getType().getName();
            in.append(i == 0 ? "?" : ",?");
        }
        return queryItems("read=0 AND type IN (" + in + ")", args, max);
    }

    public int getUnreadCount(Class type) {
        // Counts rows directly, so it also counts rows whose blobs queryItems would drop because
        // CREATOR returned null.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + ITEMS + " WHERE type=? AND read=0",
                new String[] { type.getName() });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Row ids of the unread items of the type, in priority order.
     */
    public ArrayList<Long> getAllRowIDsForType(Class type) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // The current time fills ORDER's placeholder. With now at 1000, priorities 900 and 1200
        // are 100 and 200 away, so 900 comes first; at equal distances the newer row (higher _id)
        // comes first.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT _id FROM " + ITEMS + " WHERE type=? AND read=0" + ORDER,
                new String[] { type.getName(), Long.toString(System.currentTimeMillis()) });
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * Null for -1 (the adapters' placeholder row) or a row that is gone.
     */
    public InfoData getDataByRowID(Long rowId, Class type) {
        if (rowId == null || rowId == -1) {
            return null;
        }
        // Filtering by type as well means a row id taken from another group's list returns null
        // rather than a foreign item.
        List<InfoData> found = queryItems("_id=? AND type=?", new String[] { rowId.toString(), type.getName() }, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * -1 when no item of the type has this id.
     */
    public long getRowId(String id, Class type) {
        // The row id stays the same across updateData's updates; AUTOINCREMENT gives an item that
        // is deleted and inserted again a new one.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT _id FROM " + ITEMS + " WHERE type=? AND item_id=?",
                new String[] { type.getName(), id });
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * The flag setters all go through setFlag; an item that is not stored changes nothing.
     */
    public void markRead(InfoData data) {
        setFlag(data, "read", 1);
    }

    public void markUnread(InfoData data) {
        setFlag(data, "read", 0);
    }

    public boolean isMarkedRead(InfoData data) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT read FROM " + ITEMS + " WHERE type=? AND item_id=?",
                new String[] { data.getClass().getName(), data.id });
        try {
            // A missing row reads as not read, since moveToFirst fails.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Queues the item to be marked read on its remote service at the next update.
     */
    public void markReadOnService(InfoData data) {
        setFlag(data, "mark_on_service", 1);
    }

    public void markUnreadOnService(InfoData data) {
        setFlag(data, "mark_on_service", 0);
    }

    public List<InfoData> getDataForTypeToMarkReadOnService(Class type, int max) {
        // Read and unread rows alike stay in this list until markReadOnServiceSuccessful or
        // markUnreadOnService clears the flag.
        return queryItems("type=? AND mark_on_service=1", new String[] { type.getName() }, max);
    }

    public void markReadOnServiceSuccessful(InfoData data) {
        setFlag(data, "mark_on_service", 0);
    }

    public String[] getGoogleAccounts() {
        String accounts = getSetting("accounts");
        // The value is one newline-joined string written by setGoogleAccounts; a missing or empty
        // value gives an empty array rather than one empty name.
        if (accounts == null || accounts.length() == 0) {
            return new String[0];
        }
        return accounts.split("\n");
    }

    public void setGoogleAccounts(String[] accounts) {
        // A null array deletes the setting, so getGoogleAccounts then returns no accounts.
        setSetting("accounts", accounts == null ? null : TextUtils.join("\n", accounts));
    }

    /**
     * The one account reported by the older login service becomes the only account.
     */
    public void setGoogleAccount(String account) {
        setGoogleAccounts(new String[] { account });
    }

    /**
     * A null service name stands for the general token of the account.
     */
    public String getGoogleToken(String service) {
        return getSetting(tokenKey(service));
    }

    public void setGoogleToken(String service, String token) {
        setSetting(tokenKey(service), token);
    }

    /**
     * 0 when the type never ran.
     */
    public long getLastRuntimeForType(Class type) {
        String value = getSetting("runtime:" + type.getName());
        // Long.parseLong throws if the stored text is not a number; only setLastRuntimeForType
        // writes this key.
        return value == null ? 0 : Long.parseLong(value);
    }

    public void setLastRuntimeForType(Class type, long time) {
        setSetting("runtime:" + type.getName(), Long.toString(time));
    }

    /**
     * While the message waiting indicator is on, an unread voicemail item is kept in the calls
     * group; it is removed when the indicator goes off.
     */
    public void setVoicemail(boolean hasVoicemail) {
        String typeName = CallInfo.class.getName();
        SQLiteDatabase db = helper.getWritableDatabase();
        // The hasData check makes repeated true calls insert once; false deletes any voicemail row
        // and does nothing when there is none.
        if (hasVoicemail) {
            if (!hasData(CallService.VOICEMAIL_ID, CallInfo.class)) {
                Date now = new Date();
                insert(db, new CallInfo(CallService.VOICEMAIL_ID, now.getTime(), null, "Voicemail", now, ""), typeName);
            }
        } else {
            db.delete(ITEMS, "type=? AND item_id=?", new String[] { typeName, CallService.VOICEMAIL_ID });
        }
    }

    /**
     * Keeps only the maxItems items of the type that come first in priority order.
     */
    public void cleanUp(Class type, int maxItems) {
        String typeName = type.getName();
        // Arguments bind in order: the outer type, the inner type, the time for ORDER, then the
        // LIMIT. Example: with maxItems 50, the 50 rows of the type nearest now, read or unread,
        // are kept and the rest are deleted; the voicemail row gets no exemption here.
        helper.getWritableDatabase().execSQL("DELETE FROM " + ITEMS + " WHERE type=? AND _id NOT IN (SELECT _id FROM "
                + ITEMS + " WHERE type=?" + ORDER + " LIMIT ?)", new Object[] { typeName, typeName, System.currentTimeMillis(), maxItems });
        Util.debug(TAG, "Cleaned up " + typeName + " to at most " + maxItems + " items.");
    }

    /**
     * Drops and recreates the item table; accounts, tokens and run times stay.
     */
    public void resetDatabase(Context context) {
        // Only the items table is dropped and recreated; databaseWasInitialized keeps its current
        // value.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + ITEMS);
        db.execSQL(CREATE_ITEMS);
        Util.debug(TAG, "Item table reset.");
    }

    /**
     * Stores TestData's sample item for the class name, unread; null when there is none.
     */
    public InfoData makeTestItem(String className) {
        // The sample is inserted outside a transaction and keyed by its runtime class; if an item
        // with that id is already stored, the insert is refused and the stored row stays.
        InfoData item = TestData.makeTestItem(className);
        if (item != null) {
            insert(helper.getWritableDatabase(), item, item.getClass().getName());
        }
        return item;
    }

    /**
     * SQLiteDatabase.insert reports a UNIQUE (type, item_id) clash by returning -1 instead of
     * throwing; updateData and setVoicemail look for the id before calling this.
     */
    private void insert(SQLiteDatabase db, InfoData item, String typeName) {
        ContentValues values = new ContentValues();
        values.put("type", typeName);
        values.put("item_id", item.id);
        values.put("priority", item.priority);
        values.put("data", toBytes(item));
        db.insert(ITEMS, null, values);
    }

    /**
     * Matches by data.getClass().getName(), so it reaches only rows stored under exactly that
     * class; the update touches zero or one row.
     */
    private void setFlag(InfoData data, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        helper.getWritableDatabase().update(ITEMS, values, "type=? AND item_id=?", new String[] { data.getClass().getName(), data.id });
    }

    /**
     * Items matching the condition, in priority order; max below 0 means no limit.
     */
    private List<InfoData> queryItems(String where, String[] whereArgs, int max) {
        // The caller's arguments come first, then the time for ORDER's placeholder and max for
        // LIMIT, matching the order in which the placeholders appear in the SQL.
        String[] args = new String[whereArgs.length + 2];
        System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
        args[whereArgs.length] = Long.toString(System.currentTimeMillis());
        args[whereArgs.length + 1] = Integer.toString(max);
        ArrayList<InfoData> result = new ArrayList<InfoData>();
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT data FROM " + ITEMS + " WHERE " + where + ORDER + " LIMIT ?", args);
        try {
            while (cursor.moveToNext()) {
                InfoData data = fromBytes(cursor.getBlob(0));
                // Rows whose blob CREATOR turns into null are skipped, so the list can be shorter
                // than max even when more rows matched.
                if (data != null) {
                    result.add(data);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static byte[] toBytes(InfoData data) {
        // Parcels come from a pool; the finally returns this one even if writeToParcel throws, and
        // marshall copies the bytes out before that.
        Parcel parcel = Parcel.obtain();
        try {
            data.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    private static InfoData fromBytes(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // CREATOR reads.
            parcel.setDataPosition(0);
            return InfoData.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Null maps to "token" and a service s to "token:" + s, so per-service tokens never overwrite
     * the general one.
     */
    private static String tokenKey(String service) {
        return service == null ? "token" : "token:" + service;
    }

    private String getSetting(String name) {
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT value FROM " + SETTINGS + " WHERE name=?", new String[] { name });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void setSetting(String name, String value) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null value removes the row instead of storing SQL NULL, so getSetting cannot tell a
        // cleared setting from one never set.
        if (value == null) {
            db.delete(SETTINGS, "name=?", new String[] { name });
        } else {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", value);
            // CONFLICT_REPLACE on the name key gives insert-or-overwrite in a single call.
            db.insertWithOnConflict(SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
