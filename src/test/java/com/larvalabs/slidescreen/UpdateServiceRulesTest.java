package com.larvalabs.slidescreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.larvalabs.slidescreen.accounts.AccountInfo;
import com.larvalabs.slidescreen.accounts.AccountListener;
import com.larvalabs.slidescreen.accounts.AccountUtils;
import com.larvalabs.slidescreen.exception.NeedRescheduleException;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.receiver.SystemAlarmReceiver;
import com.larvalabs.slidescreen.service.CallService;
import com.larvalabs.slidescreen.service.DataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarms and hand-offs that background updates rest on: group alarms reach the update
 * service through SystemAlarmReceiver, the clean-up alarm starts it with the clean-up extra, a
 * retry carries its delay, and account tokens reach the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceRulesTest {

    private Application app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void groupAlarmReachesReceiverWhichStartsServiceForThatGroup() {
        CallService callService = new CallService(Database.getDatabase(app), app, DataService.UpdateFrequency.MIN15);
        callService.setEnabled(true);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(DataService.UpdateFrequency.MIN15.getUpdateMillis(), alarm.interval);
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(SystemAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(GroupUpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals(Constants.INTENT_ACTION_GROUP_UPDATE, started.getAction());
        assertEquals(CallInfo.class.getName(), started.getStringExtra(Constants.EXTRA_GROUP_CLASS));
    }

    @Test
    public void cleanupAlarmRepeatsDailyAndStartsServiceWithCleanUpExtra() {
        new CleanupScheduler(app);
        // Scheduling again, as a new service instance does, replaces the alarm.
        new CleanupScheduler(app);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(GroupUpdateService.class.getName(), started.getComponent().getClassName());
        // GroupUpdateService.onStart runs the clean-up for any non-null value of this extra.
        assertNotNull(started.getExtras().getString(Constants.EXTRA_DATABASE_CLEANUP_FLAG));
    }

    @Test
    public void rescheduleExceptionCarriesMessageAndDelay() {
        NeedRescheduleException e = new NeedRescheduleException("Service busy, try later.", 90000L);
        assertEquals("Service busy, try later.", e.getMessage());
        assertEquals(90000L, e.getMillisToReschdule());
    }

    @Test
    public void accountUtilsHandsServiceTokenOfFirstGoogleAccountToListener() {
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account("someone@example.com", "com.google");
        shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, "reader", "reader-token");

        assertTrue(AccountUtils.hasAccountSupport());
        assertArrayEquals(new String[] { "someone@example.com" }, AccountUtils.getGoogleAccounts(app));

        final List<AccountInfo> reported = new ArrayList<AccountInfo>();
        AccountListener listener = new AccountListener() {
            public void accountAuthenticated(AccountInfo accountInfo) {
                reported.add(accountInfo);
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        AccountUtils.getGoogleAccount(activity, app, "com.google", listener, "reader");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reported.size());
        assertEquals("someone@example.com", reported.get(0).getName());
        assertEquals("reader", reported.get(0).getService());
        assertEquals("reader-token", reported.get(0).getToken());

        // No account of the type: the listener is told null.
        reported.clear();
        AccountUtils.getGoogleAccount(activity, app, "com.example.none", listener, "reader");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reported.size());
        assertNull(reported.get(0));
    }
}
