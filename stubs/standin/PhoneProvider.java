// Stand-in for the phone's own content providers (the call log, SMS, calendar and contacts
// providers, and the Gmail app's provider) for runs and tests under Robolectric. It keeps the rows
// a run inserts in an in-memory SQLite database and answers queries on them. Register it once per
// authority with Robolectric.setupContentProvider(PhoneProvider.class, authority):
//   call_log               content://call_log/calls
//   sms                    content://sms, content://sms/inbox
//   com.android.contacts   content://com.android.contacts/phone_lookup/<number>
//   com.android.calendar   content://com.android.calendar/instances/when/<begin>/<end>
//   gmail-ls               content://gmail-ls/conversations/<account>
//
// Rules:
// - One table per authority, created on the first insert. Columns are added as inserted values
//   need them, typed by the first value (so "end > ?" compares numbers). A column that no row has
//   reads as NULL, in projections, selections and sort orders alike.
// - Each row remembers the path it was inserted under. A query, update or delete reaches the rows
//   whose path lies on the same branch as its own, i.e. one path starts with the other: rows
//   inserted at content://sms or content://sms/inbox answer both URIs; rows inserted at
//   com.android.calendar/instances answer instances/when/<begin>/<end> (the window itself is not
//   applied: callers select on begin/end); conversations/a@x and conversations/b@y stay apart, as
//   do phone_lookup/<number> rows of different numbers.
// - A trailing number names one row by _id when such a row exists under the rest of the path
//   (the URI insert returns); otherwise it is an ordinary segment, e.g. a number to look up.
// - The Gmail provider takes a search as its selection, not SQL: for gmail-ls each "label:X" term
//   matches rows whose "labels" column (space-separated canonical names, e.g. "^i ^u") holds X.
// - insert, update and delete call notifyChange. Cursors are copied into a MatrixCursor, so column
//   names are matched ignoring case, as with a cursor from another process.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneProvider extends ContentProvider {

    private static final String PATH_COLUMN = "_path";
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern NO_SUCH_COLUMN = Pattern.compile("no such column: \"?([A-Za-z_][A-Za-z0-9_]*)");
    // The path rule: one path starts with the other.
    private static final String SAME_BRANCH = "(substr(" + PATH_COLUMN + ", 1, length(?)) = ? OR substr(?, 1, length(" + PATH_COLUMN + ")) = " + PATH_COLUMN + ")";

    private SQLiteDatabase db;

    private interface Statement<R> {
        R run();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the real call log, SMS, calendar and contacts
        // providers answer their URIs with a MIME type.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String table = tableName(uri);
        Map<String, String> columns = columns(table);
        if (columns.isEmpty()) {
            // An authority with no inserted rows yields an empty cursor carrying the requested
            // columns, whereas the real providers have their tables and fixed columns from the
            // start.
            return new MatrixCursor(projection != null ? projection : new String[0]);
        }
        final String[] select = selectList(projection, columns);
        final Where where = where(uri, table, selection, selectionArgs);
        final String order = sortOrder;
        Cursor result = withMissingColumns(table, new Statement<Cursor>() {
            public Cursor run() {
                return db.query(quote(table), select, where.selection, where.args, null, null, order);
            }
        });
        try {
            MatrixCursor copy = new MatrixCursor(result.getColumnNames(), result.getCount());
            while (result.moveToNext()) {
                Object[] row = new Object[result.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (result.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = result.getLong(i); break;
                        case Cursor.FIELD_TYPE_FLOAT: row[i] = result.getDouble(i); break;
                        case Cursor.FIELD_TYPE_STRING: row[i] = result.getString(i); break;
                        case Cursor.FIELD_TYPE_BLOB: row[i] = result.getBlob(i); break;
                        default: row[i] = null;
                    }
                }
                copy.addRow(row);
            }
            copy.setNotificationUri(getContext().getContentResolver(), uri);
            return copy;
        } finally {
            result.close();
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = tableName(uri);
        ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
        row.put(PATH_COLUMN, path(uri.getPathSegments()));
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + PATH_COLUMN + " TEXT)");
        // Unknown keys become new columns here, while the real providers keep a fixed schema and
        // reject values for columns they do not have.
        addColumns(table, row);
        long id = db.insertOrThrow(quote(table), null, row);
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public synchronized int update(Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
        final String table = tableName(uri);
        if (columns(table).isEmpty()) {
            return 0;
        }
        addColumns(table, values);
        final Where where = where(uri, table, selection, selectionArgs);
        int count = withMissingColumns(table, new Statement<Integer>() {
            public Integer run() {
                return db.update(quote(table), values, where.selection, where.args);
            }
        });
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        final String table = tableName(uri);
        if (columns(table).isEmpty()) {
            return 0;
        }
        final Where where = where(uri, table, selection, selectionArgs);
        int count = withMissingColumns(table, new Statement<Integer>() {
            public Integer run() {
                return db.delete(quote(table), where.selection, where.args);
            }
        });
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static class Where {
        String selection;
        String[] args;
    }

    /**
     * The rows a URI reaches (see the rules at the top), and the caller's own selection.
     */
    private Where where(Uri uri, String table, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        ArrayList<String> args = new ArrayList<String>();
        String rows = null;
        // A phone_lookup number reaches only rows inserted under that same segment, not other
        // formats of the number as the contacts provider's loose phone matching would.
        if (!segments.isEmpty() && segments.get(segments.size() - 1).matches("[0-9]+")) {
            String id = segments.get(segments.size() - 1);
            String parent = path(segments.subList(0, segments.size() - 1));
            String byId = "_id = ? AND " + SAME_BRANCH;
            String[] byIdArgs = new String[] {id, parent, parent, parent};
            if (count(table, byId, byIdArgs) > 0) {
                rows = byId;
                args.addAll(Arrays.asList(byIdArgs));
            }
        }
        if (rows == null) {
            String path = path(segments);
            rows = SAME_BRANCH;
            args.addAll(Arrays.asList(path, path, path));
        }
        if ("gmail-ls".equals(uri.getAuthority()) && selection != null) {
            // Gmail search terms become SQL; the search takes no arguments of its own.
            StringBuilder sql = new StringBuilder();
            for (String term : selection.trim().split("\\s+")) {
                if (!term.startsWith("label:")) {
                    // The real Gmail provider understands its whole search syntax; here any term
                    // other than label: fails.
                    throw new IllegalArgumentException("Search term not supported here: " + term);
                }
                if (sql.length() > 0) {
                    sql.append(" AND ");
                }
                sql.append("instr(' ' || labels || ' ', ?) > 0");
                args.add(" " + term.substring("label:".length()) + " ");
            }
            selection = sql.toString();
            selectionArgs = null;
        }
        Where where = new Where();
        where.selection = rows;
        if (selection != null && selection.trim().length() > 0) {
            where.selection = rows + " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        where.args = args.toArray(new String[0]);
        return where;
    }

    private int count(String table, String selection, String[] args) {
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + quote(table) + " WHERE " + selection, args);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the statement, adding any column it names that the table lacks (as NULL everywhere).
     */
    private <R> R withMissingColumns(String table, Statement<R> statement) {
        for (int attempt = 0; ; attempt++) {
            try {
                return statement.run();
            } catch (SQLiteException e) {
                Matcher matcher = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (attempt >= 20 || !matcher.find()) {
                    throw e;
                }
                // A column named only in a selection or sort order is added and the statement
                // retried, rather than failing as it would on the real providers.
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(matcher.group(1)));
            }
        }
    }

    /**
     * The projection with names the table lacks read as NULL; all columns but the path for null.
     */
    private String[] selectList(String[] projection, Map<String, String> columns) {
        ArrayList<String> select = new ArrayList<String>();
        if (projection == null) {
            for (String column : columns.values()) {
                if (!column.equalsIgnoreCase(PATH_COLUMN)) {
                    select.add(quote(column));
                }
            }
        } else {
            for (String column : projection) {
                // Names the table lacks read as NULL instead of making the query fail as unknown
                // columns do on the real providers.
                if (IDENTIFIER.matcher(column).matches() && !columns.containsKey(column.toLowerCase())) {
                    select.add("NULL AS " + quote(column));
                } else {
                    select.add(column);
                }
            }
        }
        return select.toArray(new String[0]);
    }

    private void addColumns(String table, ContentValues values) {
        Map<String, String> columns = columns(table);
        for (String key : values.keySet()) {
            if (!columns.containsKey(key.toLowerCase())) {
                Object value = values.get(key);
                String type = "";
                if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof Boolean) {
                    type = " INTEGER";
                } else if (value instanceof Double || value instanceof Float) {
                    type = " REAL";
                } else if (value instanceof String) {
                    type = " TEXT";
                } else if (value instanceof byte[]) {
                    type = " BLOB";
                }
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(key) + type);
                columns.put(key.toLowerCase(), key);
            }
        }
    }

    /**
     * The table's columns, keyed by lower-case name; empty when the table does not exist.
     */
    private Map<String, String> columns(String table) {
        Map<String, String> columns = new LinkedHashMap<String, String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                columns.put(name.toLowerCase(), name);
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    private static String tableName(Uri uri) {
        return "t_" + String.valueOf(uri.getAuthority()).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * "/" for no segments, otherwise "/a/b/": the trailing slash keeps "/a/" from starting "/ab/".
     */
    private static String path(List<String> segments) {
        StringBuilder path = new StringBuilder("/");
        for (String segment : segments) {
            path.append(segment).append('/');
        }
        return path.toString();
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
