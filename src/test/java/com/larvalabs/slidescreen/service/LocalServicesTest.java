/*
 * Tests the phone's own sources by writing rows into content providers and reading them back
 * either through the running home screen or straight from each service's runUpdate. setUp
 * registers a PhoneProvider for every authority before any test inserts, and the insert helpers at
 * the end build the rows those providers hold. Every test shares one Application, resolver,
 * Database and a single captured time, so inserted dates and expected priorities line up.
 * Home-screen tests go through startHome, which must mark the setup wizard as shown first, then
 * read each group's ItemViews with shown after calling settle on the Host.
 */
package com.larvalabs.slidescreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Instances;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.Host;
import com.larvalabs.slidescreen.WebFolder;
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.DataService.UpdateFrequency;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.PhoneProvider;

/**
 * The phone's own sources (through the phone-provider stand-in): each through the service and
 * the home screen as the program joins them, then each source's rules; last, which items of the
 * local and remote sources the home screen's segments show.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServicesTest {

    /**
     * One hour in milliseconds, 3,600,000; all event, SMS and Gmail times are offsets from now in
     * these units.
     */
    private static final long HOUR = 1000L * 60L * 60L;
    /**
     * One minute in milliseconds, 60,000, used for the sub-hour offsets of the segment test.
     */
    private static final long MINUTE = 1000L * 60L;

    /**
     * Serves canned answers to the remote sources; only the segment test fills it, so the other
     * home-screen tests run with no served files.
     */
    @Rule
    public WebFolder web = new WebFolder();

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = ctx.getContentResolver();
    private final Database database = Database.getDatabase(ctx);
    /**
     * Taken once per test instance, and JUnit makes one per test method, so every inserted date
     * and the call priority assertion compare against the same value.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // Every authority the services query gets a provider here, before any test inserts; an
        // insert to an unregistered authority would have nowhere to go.
        for (String authority : new String[] {"call_log", "sms", ContactsContract.AUTHORITY, Instances.CONTENT_URI.getAuthority(), "gmail-ls"}) {
            Robolectric.setupContentProvider(PhoneProvider.class, authority);
        }
    }

    @Test
    public void unreadSmsShowsInSmsGroupAndLeavesWhenReadElsewhere() {
        insertSms("5551234", 7, 0, now - HOUR, "Lunch?");
        // The returned Uri names this one row, so the later update marks only it read.
        Uri hello = insertSms("5559999", 8, 0, now - 2 * HOUR, "Hello");
        Host host = startHome();
        // Both rows were inserted with read 0, so both are shown.
        assertEquals(2, shown(host, "SMS Group").size());

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Marked read through the provider rather than the app; settle is then needed before the
        // group reflects the change.
        resolver.update(hello, read, null, null);
        host.settle();
        List<InfoData> shown = shown(host, "SMS Group");
        assertEquals(1, shown.size());
        // Only the unread hour-old row is left.
        assertEquals("Lunch?", ((SenderTimeandTextInfo) shown.get(0)).text);

        // The last one read too: the group shows its empty item.
        resolver.update(Uri.parse("content://sms"), read, null, null);
        // Updating the whole sms Uri sets read to 1 on every row.
        host.settle();
        assertEquals(0, shown(host, "SMS Group").size());
        // shown returns no data, yet the group still holds a first child: the ItemView whose id is
        // ID_EMPTY.
        assertEquals(ItemView.ID_EMPTY, ((ItemView) host.group("SMS Group").getChildAt(0)).getItemId());
    }

    @Test
    public void unreadGmailOfTheDevicesAccountShowsInGmailGroup() {
        // The device account is added to the shadow AccountManager so the home screen has an
        // account whose conversations it reads.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("a@example.com", "com.google"));
        // Labels "^i ^u" form a conversation that is shown; the Gmail test below shows "^i" alone
        // is dropped.
        insertConversation("a@example.com", "Update", "Fred Smith <fred@example.com>", "^i ^u", now);
        List<InfoData> shown = shown(startHome(), "Gmail Group");
        assertEquals(1, shown.size());
        assertEquals("Update", ((GmailInfo) shown.get(0)).subject);
    }

    @Test
    public void upcomingEventShowsInCalendarGroup() {
        // Starts an hour ahead and ends two hours ahead, so it is upcoming and within the next
        // day.
        insertInstance(1, "Soon", now + HOUR, now + 2 * HOUR);
        List<InfoData> shown = shown(startHome(), "Calendar Group");
        assertEquals(1, shown.size());
        assertEquals("Soon", ((CalendarInfo) shown.get(0)).title);
    }

    @Test
    public void callsAreNewMissedOnes() throws Exception {
        // Type 3 with new 1 is the only one of the three rows the service keeps.
        insertCall(3, 1);
        insertCall(3, 0);    // missed but already seen
        insertCall(1, 1);    // incoming
        // Built and run directly, bypassing the home screen, with the MIN15 frequency.
        List<CallInfo> items = new CallService(database, ctx, UpdateFrequency.MIN15).runUpdate();
        assertEquals(1, items.size());
        // The kept call's priority is its date, which insertCall always sets to now.
        assertEquals(now, items.get(0).priority);
    }

    @Test
    public void smsSenderIsContactNameElseAddressAndThreadIsIntent() throws Exception {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Alex Sample");
        // The contact is stored under the phone-lookup filter Uri for the number, so a lookup of
        // 5551234 returns this display name.
        resolver.insert(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("5551234")), contact);
        insertSms("5551234", 7, 0, now - HOUR, "Lunch?");
        insertSms("5559999", 8, 0, now - 2 * HOUR, "Hello");

        List<SenderTimeandTextInfo> items = new SMSService(database, ctx, UpdateFrequency.MIN15).runUpdate();
        assertEquals(2, items.size());
        // Items come newest first: the hour-old message before the two-hour-old one; its sender is
        // the contact name.
        assertEquals("Alex Sample", items.get(0).sender);
        // intentID carries the thread id as text, 7 here.
        assertEquals("7", items.get(0).intentID);
        // No contact matches 5559999, so the raw address is the sender.
        assertEquals("5559999", items.get(1).sender);
    }

    @Test
    public void gmailIsUnreadInboxPerAccountLabelledWhenSeveral() throws Exception {
        // A From of the form name plus angle-bracketed address yields just the name as sender.
        insertConversation("a@example.com", "Update", "Fred Smith <fred@example.com>", "^i ^u", now - HOUR);
        insertConversation("a@example.com", "Old news", "fred@example.com", "^i", now - 2 * HOUR);
        insertConversation("b@example.com", "Plans", "carol@example.com", "^i ^u", now - 3 * HOUR);

        // Both accounts are queried; the result is ordered newest first across accounts, so a's
        // item at one hour precedes b's at three hours, and a's read "Old news" is left out.
        database.setGoogleAccounts(new String[] {"a@example.com", "b@example.com"});
        List<GmailInfo> items = new GmailService(database, ctx, UpdateFrequency.MIN15).runUpdate();
        assertEquals(2, items.size());
        assertEquals("Fred Smith", items.get(0).sender);
        assertEquals("b@example.com", items.get(1).account);
        assertEquals("carol@example.com", items.get(1).sender);
        // With two accounts each item carries an account label.
        assertTrue(items.get(0).showAccountLabel);

        // With a single account the label is dropped.
        database.setGoogleAccounts(new String[] {"b@example.com"});
        items = new GmailService(database, ctx, UpdateFrequency.MIN15).runUpdate();
        assertEquals(1, items.size());
        assertFalse(items.get(0).showAccountLabel);
    }

    @Test
    public void calendarShowsEventsOfTheNextDayUntilTheyEnd() throws Exception {
        // Ended an hour ago, so it is left out.
        insertInstance(1, "Ended", now - 2 * HOUR, now - HOUR);
        insertInstance(2, "In progress", now - HOUR, now + HOUR);
        insertInstance(3, "Soon", now + 2 * HOUR, now + 3 * HOUR);
        // A week ahead, beyond the next day, so it is left out.
        insertInstance(4, "Next week", now + 7 * 24 * HOUR, now + 7 * 24 * HOUR + HOUR);

        List<CalendarInfo> items = new CalendarService(database, ctx, UpdateFrequency.MIN15).runUpdate();
        assertEquals(2, items.size());
        // The in-progress event, begun an hour ago, comes before the one starting in two hours.
        assertEquals("In progress", items.get(0).title);
        assertEquals("Soon", items.get(1).title);
    }

    @Test
    public void segmentsShowTheItemsNearestToNowOfEveryGroup() throws Exception {
        insertCall(3, 1);
        insertSms("5551234", 7, 0, now - HOUR, "Lunch?");
        // Begins 30 minutes ago and ends in 30, so it is in progress.
        insertInstance(1, "In progress", now - 30 * MINUTE, now + 30 * MINUTE);
        insertInstance(2, "In ten minutes", now + 10 * MINUTE, now + HOUR);
        // Eleven more events at 10 through 20 hours ahead, more than the group shows.
        for (int hours = 10; hours <= 20; hours++) {
            insertInstance(hours, "Later", now + hours * HOUR, now + hours * HOUR + HOUR);
        }
        // A stored Reader token makes the Reader service fetch the served reading list.
        database.setGoogleToken(GoogleReaderService.SERVICE_NAME, "auth");
        String news = "";
        for (int i = 1; i <= 11; i++) {
            // Item i is i minutes old; published is in seconds, hence the division by 1000.
            news += (i == 1 ? "" : ",") + "{'id':'r" + i + "','published':" + (now - i * MINUTE) / 1000 + ",'alternate':[{'href':'http://blog.example/" + i + "'}]}";
        }
        web.serve("reader/api/0/stream/contents/user/-/state/com.google/reading-list", "{'items':[" + news + "]}");
        for (String ticker : new String[] {"GOOG", "AAPL"}) {
            // One CSV row for each of the two tickers whose order is asserted below.
            web.serve("finance/historical_q_" + ticker + "_output_csv", "Date,Open,High,Low,Close,Volume\n10-Mar-10,5.00,6.00,4.50,5.50,100\n");
        }
        Host host = startHome();

        // Ten items a segment: the call, the SMS and the events nearest now, in progress or not.
        assertEquals(1, shown(host, "Call Group").size());
        assertEquals(1, shown(host, "SMS Group").size());
        List<InfoData> events = shown(host, "Calendar Group");
        // Two near events plus six of the later ones: the eight nearest, with the five latest left
        // out.
        assertEquals(8, events.size());
        // Its start, 10 minutes off, is nearer now than the in-progress event's start 30 minutes
        // ago.
        assertEquals("In ten minutes", ((CalendarInfo) events.get(0)).title);
        assertEquals("In progress", ((CalendarInfo) events.get(1)).title);
        // The stocks, stored at their update, beside the newest news, in the ticker list's order.
        List<InfoData> stocks = shown(host, "Stock Group");
        assertEquals(2, stocks.size());
        assertEquals("GOOG", ((StockInfo) stocks.get(0)).ticker);
        assertEquals("AAPL", ((StockInfo) stocks.get(1)).ticker);
        // Facebook and Twitter take two places with their "settings needed" items.
        assertEquals(6, shown(host, "News Group").size());
    }

    private Host startHome() {
        // commit writes synchronously, so the flag is set before the Host starts home and the
        // wizard is skipped.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
        Host host = new Host();
        host.startHome();
        return host;
    }

    /**
     * Collects the InfoData behind each item of the named group, in display order; the SMS test
     * shows the empty item is not among them.
     */
    private static List<InfoData> shown(Host host, String group) {
        List<InfoData> shown = new ArrayList<InfoData>();
        for (Object item : host.group(group).getItems()) {
            shown.add(((ItemView) item).getData());
        }
        return shown;
    }

    /**
     * Writes one call-log row for a fixed number with no cached name, dated now; type and the new
     * flag are the only variables.
     */
    private void insertCall(int type, int isNew) {
        ContentValues values = new ContentValues();
        values.put("number", "5551234");
        values.put("name", (String) null);
        values.put("type", type);
        values.put("new", isNew);
        values.put("date", now);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    /**
     * Writes an SMS into the inbox and returns the row's Uri so a test can update that row alone.
     */
    private Uri insertSms(String address, long threadId, int read, long date, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("thread_id", threadId);
        values.put("read", read);
        values.put("date", date);
        values.put("body", body);
        return resolver.insert(Uri.parse("content://sms/inbox"), values);
    }

    private void insertConversation(String account, String subject, String from, String labels, long date) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        values.put("fromAddress", from);
        values.put("labels", labels);
        values.put("date", date);
        // The account is a path segment of the conversations Uri, so each account's conversations
        // are kept apart.
        resolver.insert(Uri.parse("content://gmail-ls/conversations/" + account), values);
    }

    /**
     * Writes one calendar instance; begin and end decide whether the calendar service keeps it.
     */
    private void insertInstance(long eventId, String title, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put(Instances.EVENT_ID, eventId);
        values.put(Instances.TITLE, title);
        values.put(Instances.BEGIN, begin);
        values.put(Instances.END, end);
        resolver.insert(Instances.CONTENT_URI, values);
    }
}
