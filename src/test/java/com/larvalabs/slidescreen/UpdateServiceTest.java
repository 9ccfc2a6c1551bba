/*
 * Tests that drive the home screen through Host and check how background group updates reach it.
 * Missed calls are inserted into a content provider registered for the "call_log" authority, and
 * the content observer passes them on to the "Call Group" items, which calls() reads back newest
 * first. Other tests check the alarms scheduled per group and the daily clean-up alarm, which are
 * found through alarm(). They also cover reset, Google accounts, the voicemail indicator, failure
 * reporting and reschedule requests. Each test gets its own Host. Service intents run only when a
 * test calls host.deliverStartedIntents().
 */
package com.larvalabs.slidescreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;

import com.larvalabs.slidescreen.exception.NeedRescheduleException;
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.DataService;
import com.larvalabs.slidescreen.util.SystemStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import standin.PhoneProvider;

/**
 * Background updates as the program joins them (Host): the missed-calls group, the alarms, the
 * content observer, settings, clean-up and reset, accounts, voicemail and the status report.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final Host host = new Host();
    /**
     * Read once per test instance, so every inserted call date is relative to the same moment and
     * the ordering in the assertions holds.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // The provider is registered under the authority of CallLog.Calls.CONTENT_URI.
        // insertCall() and the app's observer therefore both talk to a provider that lives inside
        // the test.
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        // Set before any test calls startHome, so home starts with the wizard already marked as
        // shown.
        prefs.edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
    }

    @Test
    public void missedCallShowsInCallsGroupAndNewOneArrivesThroughObserver() {
        // This call is a minute older and is inserted before home starts, so the first update
        // loads it. Its title is the stored name.
        insertCall("5551234", "Alex Sample", now - 60000);
        host.startHome();
        assertEquals(Arrays.asList("Alex Sample"), calls());

        // With a null name the title comes out as the number, as the next assertion shows.
        // settle() lets the observer's update run.
        insertCall("5550000", null, now);
        host.settle();
        assertEquals(Arrays.asList("5550000", "Alex Sample"), calls());
    }

    @Test
    public void groupAlarmsFollowFrequencyAndServiceSwitch() {
        host.startHome();
        HashSet<String> groups = new HashSet<String>();
        // Collects the distinct group-class extras of all scheduled alarms into a set, so
        // duplicate alarms for a group would not raise the count.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            groups.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra(Constants.EXTRA_GROUP_CLASS));
        }
        // One alarm per group (nine) and the clean-up's, which names none.
        assertEquals(10, groups.size());
        // TwitterInfo starts at 30 minutes (1,800,000 ms).
        assertEquals(30 * 60000L, alarm(TwitterInfo.class.getName()).interval);
        // The frequency key is the group class name plus "_updateFreq", holding milliseconds as a
        // string. Committing it reschedules that group's alarm in place: the interval becomes
        // 3,600,000 ms and the alarm count stays 10.
        prefs.edit().putString(TwitterInfo.class.getName() + "_updateFreq", "3600000").commit();
        assertEquals(3600000L, alarm(TwitterInfo.class.getName()).interval);
        assertEquals(10, shadowOf(alarms).getScheduledAlarms().size());

        // Settings in front: home is paused and reloads on the service's broadcast.
        String key = PreferencesActivity.getServiceKey(CallInfo.class);
        host.controller.pause();
        prefs.edit().putBoolean(key, false).commit();
        host.settle();
        // Switching the service off removes its alarm, so alarm() finds none and returns null.
        assertNull(alarm(CallInfo.class.getName()));
        assertFalse(host.group("Call Group").isServiceEnabled());
        host.controller.resume();
        prefs.edit().putBoolean(key, true).commit();
        host.settle();
        // Switching it back on restores CallInfo's alarm at 15 minutes (900,000 ms).
        assertEquals(15 * 60000L, alarm(CallInfo.class.getName()).interval);
        assertTrue(host.group("Call Group").isServiceEnabled());
    }

    @Test
    public void observerRunsAtMostThreeUpdatesPerWindowAndWaitsWhileHomeIsPaused() {
        host.startHome();
        // Four inserts with dates now+1 to now+4, each followed by settle(), so every insert is a
        // separate change for the observer.
        for (int i = 1; i <= 4; i++) {
            insertCall("555000" + i, null, now + i);
            host.settle();
        }
        // The fourth change came within 15 s of the first: no update for it.
        assertEquals(3, calls().size());

        // While home is paused the fifth change is held back. Resuming alone still shows 3 items.
        host.controller.pause();
        insertCall("5550005", null, now + 5);
        host.settle();
        host.controller.resume();
        assertEquals(3, calls().size());
        // Resuming asks the service for the updates it held back.
        host.deliverStartedIntents();
        // The held-back update reads the whole call log, so both the fourth and the fifth call
        // appear: 3 + 2 = 5.
        assertEquals(5, calls().size());
    }

    @Test
    public void cleanupAlarmTrimsEachTypeAndResetEmptiesDatabaseAndReloadsGroups() {
        insertCall("5551234", "Alex Sample", now - 60000);
        insertCall("5550000", null, now);
        host.startHome();
        Database db = Database.getDatabase(app);
        ArrayList<CalendarInfo> events = new ArrayList<CalendarInfo>();
        // 101 events, e0 to e100, with priority equal to the index, so e0 has the lowest priority
        // and is the one the 100-item limit drops.
        for (int i = 0; i <= 100; i++) {
            events.add(new CalendarInfo("e" + i, "e" + i, i, null, "Event", new Date(), new Date(), false, "Work"));
        }
        db.updateData(events, new HashSet<String>(), new HashSet<CalendarInfo>(), CalendarInfo.class, false);
        ScheduledAlarm cleanup = alarm(Constants.INTENT_ACTION_DATABASE_CLEANUP);
        assertEquals(AlarmManager.INTERVAL_DAY, cleanup.interval);
        // fireAlarm sends the alarm's pending intent, which only starts the service. The clean-up
        // itself runs in deliverStartedIntents().
        shadowOf(alarms).fireAlarm(cleanup);
        host.deliverStartedIntents();
        // The calendar keeps its newest 100.
        assertEquals(100, db.getUnreadCount(CalendarInfo.class));
        assertFalse(db.hasData("e0", CalendarInfo.class));

        // Item 1 is the older call, because items are newest first. After the reload only the
        // newer call is left unread.
        db.markRead(((ItemView) host.group("Call Group").getItems().get(1)).getData());
        host.controller.get().reloadAllGroupsFromDatabase();
        host.settle();
        assertEquals(Arrays.asList("5550000"), calls());
        // The reset is started the way the settings screen starts it, as a service intent with the
        // reset action.
        app.startService(new Intent(app, GroupUpdateService.class).setAction(Constants.INTENT_ACTION_DATABASE_RESET));
        host.deliverStartedIntents();
        // The read flag went with the rest: both calls of the call log show again.
        assertEquals(Arrays.asList("5550000", "Alex Sample"), calls());
        assertEquals(0, db.getUnreadCount(CalendarInfo.class));
    }

    @Test
    public void googleAccountAndServiceTokensReachTheDatabase() {
        // The account and its two tokens are set on the shadow AccountManager before startHome,
        // which copies them into the Database.
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account("someone@example.com", "com.google");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, "reader", "reader-token");
        accountManager.setAuthToken(account, "finance", "finance-token");
        host.startHome();
        Database db = Database.getDatabase(app);
        assertArrayEquals(new String[] {"someone@example.com"}, db.getGoogleAccounts());
        assertEquals("reader-token", db.getGoogleToken("reader"));
        assertEquals("finance-token", db.getGoogleToken("finance"));
        // A login screen that is cancelled returns no data (12345: the login's request code).
        host.controller.get().onActivityResult(12345, Activity.RESULT_CANCELED, null);
        assertEquals("reader-token", db.getGoogleToken("reader"));
    }

    @Test
    public void voicemailIndicatorAddsAndRemovesTheVoicemailItem() throws Exception {
        host.startHome();
        // On an empty call log the indicator alone gives one item, titled "Voicemail".
        voicemail(true);
        assertEquals(Arrays.asList("Voicemail"), calls());
        // A call log update (replace mode) keeps it.
        insertCall("5551234", null, now);
        host.settle();
        // The voicemail item stays first, ahead of the call that was loaded after it.
        assertEquals(Arrays.asList("Voicemail", "5551234"), calls());
        voicemail(false);
        // Turning the indicator off removes only the voicemail item.
        assertEquals(Arrays.asList("5551234"), calls());
    }

    @Test
    public void failedUpdateKeepsGroupTogglesLoadingAndIsReported() {
        insertCall("5551234", "Alex Sample", now);
        host.startHome();
        final List<String> told = new ArrayList<String>();
        // Replaces the service listener so every callback is recorded in order. initializeAds and
        // dispatchAnalytics are left empty on purpose.
        host.service.setListener(new GroupUpdateServiceListener() {
            public void reloadGroupFromDatabase(String groupClass) { told.add("reload"); }
            public void reloadAllGroupsFromDatabase() { told.add("reloadAll"); }
            public void setGroupLoadingIndicator(String groupClass, boolean loading) { told.add("loading " + loading); }
            public void initializeAds(MedialetsAds medialetsAds) { }
            public void dispatchAnalytics() { }
        });
        // A missed call without a number fails the call service's update.
        insertCall(null, null, now);
        host.settle();
        // Only the loading indicator is toggled on and off. No reload is asked for, because the
        // update failed.
        assertEquals(Arrays.asList("loading true", "loading false"), told);
        // The earlier call is still stored: a failed update leaves the group's data as it was.
        assertEquals(1, Database.getDatabase(app).getUnreadCount(CallInfo.class));
        String report = SystemStatus.getSystemDescription(app);
        // The status report keeps the last error per service and a last-run line in milliseconds,
        // matched across lines by the (?s) flag.
        assertTrue(report.contains("CallService:LastError: java.lang.Exception: java.lang.NullPointerException"));
        assertTrue(report.matches("(?s).*Last run times:.*\nCallService: \\d+ ms\n.*"));
    }

    @Test
    public void rescheduleRequestReachesTheCallerAndTheUpdateThreadEnds() throws Exception {
        final Thread[] worker = new Thread[1];
        // The anonymous subclass notes the thread that runs updateItems, then throws
        // NeedRescheduleException asking for 5000 ms.
        DataService<CallInfo> service = new DataService<CallInfo>(Database.getDatabase(app), true, CallInfo.class, app, DataService.UpdateFrequency.HOUR, true, 10) {
            protected void updateItems() throws Exception {
                worker[0] = Thread.currentThread();
                throw new NeedRescheduleException("Busy", 5000);
            }
        };
        try {
            // runUpdate passes the reschedule exception on to its caller, so fail() is never
            // reached when it works.
            service.runUpdate();
            fail();
        } catch (NeedRescheduleException e) {
            assertEquals(5000, e.getMillisToReschdule());
        }
        // Waits at most one second. The assertion then shows that the update thread has finished
        // and is not left running.
        worker[0].join(1000);
        assertFalse(worker[0].isAlive());
    }

    /** What the platform does for the listeners of the message-waiting indicator. */
    private void voicemail(boolean on) throws Exception {
        // getListenersForFlags is private in ShadowTelephonyManager, so reflection fetches the
        // PhoneStateListeners registered for the message-waiting indicator.
        Method listeners = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        for (Object listener : (Iterable<?>) listeners.invoke(shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)),
                PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR)) {
            ((PhoneStateListener) listener).onMessageWaitingIndicatorChanged(on);
        }
        // Lets the group update started by the listener run before the caller reads the items.
        host.settle();
    }

    /** The alarm whose intent has this action or group class; null when none. */
    private ScheduledAlarm alarm(String name) {
        // Returns the first match. The clean-up alarm is found by its intent action, and group
        // alarms are found by the group-class extra.
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (name.equals(intent.getAction()) || name.equals(intent.getStringExtra(Constants.EXTRA_GROUP_CLASS))) {
                return alarm;
            }
        }
        return null;
    }

    private List<String> calls() {
        List<String> titles = new ArrayList<String>();
        // Every item in the call group, the voicemail item included, holds a CallInfo.
        for (Object item : host.group("Call Group").getItems()) {
            titles.add(((CallInfo) ((ItemView) item).getData()).title);
        }
        return titles;
    }

    /**
     * Inserts one new missed call (CallLog.Calls.MISSED_TYPE is 3). A null number or name is
     * stored as a null value.
     */
    private void insertCall(String number, String name, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("type", 3);
        values.put("new", 1);
        values.put("date", date);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
