/*
 * Checks Database's storage rules on a freshly reset database. It covers how updateData adds,
 * skips, deletes and replaces items, and how read state survives an update. It also covers how
 * getDataForTypes picks the top unread items across the given groups' types, and how the
 * mark-read-on-service queue hands out items. Small factories build GmailInfo and CallInfo items
 * from an id and a priority, and the priority also sets each item's date.
 */
package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.ui.GroupView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Context context;
    private Database db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = Database.getDatabase(context);
        // Reset before every test, so no rows or read marks carry over from an earlier one.
        db.resetDatabase(context);
    }

    private static GmailInfo gmail(String id, long priority, int numMessages) {
        // The date is priority seconds, so priority 40 gives a date 40,000 ms after the epoch.
        return new GmailInfo(id, priority, "thread-" + id, "Fred Smith", new Date(1000L * priority),
                "Here's the latest.", "Update " + id, numMessages, "user@mail.example", true);
    }

    private static CallInfo call(String id, long priority) {
        // Calls use priority directly as milliseconds, unlike the Gmail factory.
        return new CallInfo(id, priority, null, "555-0100", new Date(priority), "555-0100");
    }

    private <T extends InfoData> void store(Class<T> type, boolean replaceMode, T... items) {
        // Passes empty delete and skip sets, so only the given items are added or changed.
        db.updateData(Arrays.asList(items), new HashSet<String>(), new HashSet<T>(), type, replaceMode);
    }

    private static List<String> ids(List<InfoData> items) {
        ArrayList<String> ids = new ArrayList<String>();
        for (InfoData item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    @Test
    public void updateDataKeepsReadStateSkipsDeletesAndReplaces() {
        store(GmailInfo.class, false, gmail("a", 1, 1), gmail("b", 2, 1), gmail("c", 3, 1));
        // A fresh copy with the same id is passed, not the stored object, and the read state set
        // here is still found after "a" is updated.
        db.markRead(gmail("a", 1, 1));

        // "a" changed (more messages): new data, still read. "b" is skipped, "c" deleted.
        HashSet<GmailInfo> skip = new HashSet<GmailInfo>();
        skip.add(gmail("b", 20, 9));
        HashSet<String> delete = new HashSet<String>();
        delete.add("c");
        assertTrue(db.updateData(Arrays.asList(gmail("a", 10, 2), gmail("d", 4, 1)), delete, skip, GmailInfo.class, false));

        assertEquals(2, db.getData("a", GmailInfo.class).numMessages);
        assertEquals(10, db.getData("a", GmailInfo.class).priority);
        assertTrue(db.isMarkedRead(gmail("a", 1, 1)));
        assertEquals(1, db.getData("b", GmailInfo.class).numMessages);
        assertFalse(db.hasData("c", GmailInfo.class));
        assertTrue(db.hasData("d", GmailInfo.class));
        // The unread count of 2 comes from "b" and "d": "a" stays read and "c" is gone.
        assertEquals(2, db.getUnreadCount(GmailInfo.class));
        assertNull(db.getData("c", GmailInfo.class));
        // A missing id gives row id -1, and looking up row -1 gives null.
        assertEquals(-1, db.getRowId("c", GmailInfo.class));
        assertNull(db.getDataByRowID(-1L, GmailInfo.class));

        // Replace mode removes the stored items that the new list lacks.
        store(GmailInfo.class, true, gmail("d", 4, 1));
        assertFalse(db.hasData("a", GmailInfo.class));
        assertFalse(db.hasData("b", GmailInfo.class));
        assertTrue(db.hasData("d", GmailInfo.class));
    }

    @Test
    public void topItemsAreUnreadNearestNowFirstOverTheGroupsTypes() {
        // The style is created before any GroupView below is built.
        Style.createStyle(context, context.getResources().getDisplayMetrics());
        ArrayList<GroupView> groups = new ArrayList<GroupView>();
        // Each group is bound to one item type. Only these two types are drawn on by
        // getDataForTypes below.
        groups.add(new GroupView<GmailInfo>(context, db, GmailInfo.class, "Gmail Group", -21491, -21491, R.drawable.icon_email, true, true, null));
        groups.add(new GroupView<CallInfo>(context, db, CallInfo.class, "Call Group", -4710817, -4710817, R.drawable.icon_phone, true, true, null));

        store(GmailInfo.class, false, gmail("g10", 10, 1), gmail("g40", 40, 1), gmail("g50", 50, 1));
        store(CallInfo.class, false, call("c20", 20), call("c30", 30));
        // g50 has the highest priority of all, but it is now read and drops out of the top list.
        db.markRead(gmail("g50", 50, 1));
        // Nearest now of all, but its type has no group here.
        assertNotNull(db.makeTestItem(SenderTimeandTextInfo.class.getName()));

        // Unread items come in descending priority: g40, c30, c20, then g10, which the limit of 3
        // cuts. The call at 30 ms still outranks the mail dated 10,000 ms.
        assertEquals(Arrays.asList("g40", "c30", "c20"), ids(db.getDataForTypes(3, groups)));

        ArrayList<Long> rowIds = db.getAllRowIDsForType(GmailInfo.class);
        // Only two of the three Gmail rows come back. Read g50 is the one missing, and g40 comes
        // before g10.
        assertEquals(2, rowIds.size());
        assertEquals("g40", db.getDataByRowID(rowIds.get(0), GmailInfo.class).id);
        assertEquals("g10", db.getDataByRowID(rowIds.get(1), GmailInfo.class).id);
    }

    @Test
    public void markReadOnServiceQueue() {
        store(GmailInfo.class, false, gmail("a", 1, 1), gmail("b", 2, 1), gmail("c", 3, 1));
        db.markReadOnService(gmail("a", 1, 1));
        db.markReadOnService(gmail("b", 2, 1));
        db.markReadOnService(gmail("c", 3, 1));
        // Unmarking "c" takes it back off the queue, leaving "a" and "b".
        db.markUnreadOnService(gmail("c", 3, 1));

        assertEquals(Arrays.asList("b"), ids(db.getDataForTypeToMarkReadOnService(GmailInfo.class, 1)));
        // A successful mark removes "b" from the queue, so even a limit of 50 now yields only "a".
        db.markReadOnServiceSuccessful(gmail("b", 2, 1));
        assertEquals(Arrays.asList("a"), ids(db.getDataForTypeToMarkReadOnService(GmailInfo.class, 50)));
    }
}
