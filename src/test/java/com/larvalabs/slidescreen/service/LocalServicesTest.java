package com.larvalabs.slidescreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.service.DataService.UpdateFrequency;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.PhoneProvider;

/**
 * The local sources read through the phone-provider stand-in: missed calls, unread SMS with the
 * contact's name, unread Gmail per account, and the calendar's window of upcoming events.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServicesTest {

    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    private static final Uri GMAIL_CONVERSATIONS = Uri.parse("content://gmail-ls/conversations");
    private static final long HOUR = 1000L * 60L * 60L;

    private Application ctx;
    private ContentResolver resolver;
    private Database database;

    @Before
    public void setUp() {
        for (String authority : new String[] {"call_log", "sms", ContactsContract.AUTHORITY, CalendarContract.AUTHORITY, "gmail-ls"}) {
            Robolectric.setupContentProvider(PhoneProvider.class, authority);
        }
        ctx = RuntimeEnvironment.getApplication();
        resolver = ctx.getContentResolver();
        database = Database.getDatabase(ctx);
    }

    @Test
    public void newMissedCallsOnly() throws Exception {
        long now = System.currentTimeMillis();
        insertCall("5551234", "Alex Sample", 3, 1, now - HOUR);
        insertCall("5559999", null, 3, 0, now - 2 * HOUR);    // missed but already seen
        insertCall("5558888", null, 1, 1, now - 3 * HOUR);    // incoming

        List<CallInfo> items = new CallService(database, ctx, UpdateFrequency.MIN5).runUpdate();

        assertEquals(1, items.size());
        assertEquals("Alex Sample", items.get(0).title);
        assertEquals("5551234", items.get(0).number);
        assertEquals(now - HOUR, items.get(0).priority);
    }

    @Test
    public void unreadSmsWithContactNameAndThread() throws Exception {
        long now = System.currentTimeMillis();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Alex Sample");
        resolver.insert(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("5551234")), contact);
        insertSms("5551234", 7, 0, now - HOUR, "Lunch?");
        insertSms("5559999", 8, 0, now - 2 * HOUR, "Hello");
        insertSms("5551234", 7, 1, now - 3 * HOUR, "Already read");

        List<SenderTimeandTextInfo> items = new SMSService(database, ctx, UpdateFrequency.MIN5).runUpdate();

        assertEquals(2, items.size());
        SenderTimeandTextInfo known = items.get(0);
        assertEquals("Alex Sample", known.sender);
        assertEquals("Lunch?", known.text);
        assertEquals("7", known.intentID);
        assertEquals(now - HOUR, known.priority);
        assertEquals("5559999", items.get(1).sender);
        assertTrue(known.priority > items.get(1).priority);
    }

    @Test
    public void smsReadElsewhereLeavesTheGroup() throws Exception {
        Uri row = insertSms("5551234", 7, 0, System.currentTimeMillis(), "Lunch?");
        SMSService service = new SMSService(database, ctx, UpdateFrequency.MIN5);
        service.runDatabaseUpdate(service.runUpdate());
        assertEquals(1, database.getUnreadCount(SenderTimeandTextInfo.class));

        ContentValues read = new ContentValues();
        read.put("read", 1);
        assertEquals(1, resolver.update(row, read, null, null));
        List<SenderTimeandTextInfo> items = service.runUpdate();
        assertTrue(items.isEmpty());
        service.runDatabaseUpdate(items);
        assertEquals(0, database.getUnreadCount(SenderTimeandTextInfo.class));
    }

    @Test
    public void unreadInboxGmailPerAccountWithLabelWhenSeveral() throws Exception {
        long now = System.currentTimeMillis();
        insertConversation("a@example.com", "Update", "Fred Smith <fred@example.com>", "^i ^u", now - HOUR);
        insertConversation("a@example.com", "Old news", "fred@example.com", "^i", now - 2 * HOUR);
        insertConversation("b@example.com", "Plans", "carol@example.com", "^i ^u", now - 3 * HOUR);

        database.setGoogleAccounts(new String[] {"a@example.com", "b@example.com"});
        List<GmailInfo> items = new GmailService(database, ctx, UpdateFrequency.MIN5).runUpdate();
        assertEquals(2, items.size());
        assertEquals("Fred Smith", items.get(0).sender);
        assertEquals("Update", items.get(0).subject);
        assertEquals("a@example.com", items.get(0).account);
        assertEquals("carol@example.com", items.get(1).sender);
        assertEquals("b@example.com", items.get(1).account);
        assertTrue(items.get(0).showAccountLabel);

        database.setGoogleAccounts(new String[] {"b@example.com"});
        items = new GmailService(database, ctx, UpdateFrequency.MIN5).runUpdate();
        assertEquals(1, items.size());
        assertEquals("Plans", items.get(0).subject);
        assertFalse(items.get(0).showAccountLabel);
    }

    @Test
    public void calendarShowsEventsOfTheNextDayUntilTheyEnd() throws Exception {
        long now = System.currentTimeMillis();
        insertInstance(1, "Ended", now - 2 * HOUR, now - HOUR);
        insertInstance(2, "In progress", now - HOUR, now + HOUR);
        insertInstance(3, "Soon", now + 2 * HOUR, now + 3 * HOUR);
        insertInstance(4, "Next week", now + 7 * 24 * HOUR, now + 7 * 24 * HOUR + HOUR);

        List<CalendarInfo> items = new CalendarService(database, ctx, UpdateFrequency.MIN5).runUpdate();

        assertEquals(2, items.size());
        assertEquals("2:" + (now - HOUR), items.get(0).id);
        assertEquals(now - HOUR, items.get(0).priority);
        assertEquals("3:" + (now + 2 * HOUR), items.get(1).id);
    }

    private void insertCall(String number, String name, int type, int isNew, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("type", type);
        values.put("new", isNew);
        values.put("date", date);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    private Uri insertSms(String address, long threadId, int read, long date, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("thread_id", threadId);
        values.put("read", read);
        values.put("date", date);
        values.put("body", body);
        return resolver.insert(SMS_INBOX, values);
    }

    private void insertConversation(String account, String subject, String from, String labels, long date) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        values.put("snippet", "About " + subject);
        values.put("fromAddress", from);
        values.put("labels", labels);
        values.put("date", date);
        values.put("numMessages", 1);
        resolver.insert(GMAIL_CONVERSATIONS.buildUpon().appendPath(account).build(), values);
    }

    private void insertInstance(long eventId, String title, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Instances.EVENT_ID, eventId);
        values.put(CalendarContract.Instances.TITLE, title);
        values.put(CalendarContract.Instances.BEGIN, begin);
        values.put(CalendarContract.Instances.END, end);
        values.put(CalendarContract.Instances.ALL_DAY, 0);
        values.put(CalendarContract.Instances.CALENDAR_DISPLAY_NAME, "Work");
        resolver.insert(CalendarContract.Instances.CONTENT_URI, values);
    }
}
