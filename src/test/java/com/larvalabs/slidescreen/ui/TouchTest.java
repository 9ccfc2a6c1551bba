/*
 * Robolectric tests that drive the home screen by touch. drag sends synthetic MotionEvents through
 * the root view while the paused main looper's clock advances, so taps, long presses, swipes and
 * flings are told apart by real timing. setUp marks the wizard as shown and stores eleven calls,
 * one more than a group shows, so marking one read brings c11 up. Results are read back from the
 * Database, the groups' rows, the status bar's filter state, and the intents and dialogs the
 * shadows record.
 */
package com.larvalabs.slidescreen.ui;

import static com.larvalabs.slidescreen.ui.HomeScreenTest.call;
import static com.larvalabs.slidescreen.ui.HomeScreenTest.ids;
import static com.larvalabs.slidescreen.ui.HomeScreenTest.news;
import static com.larvalabs.slidescreen.ui.HomeScreenTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.Host;
import com.larvalabs.slidescreen.Style;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.GmailService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Touches on the home screen, dispatched as the window would: swipe an item right to read it,
 * drag the status bar to an edge for one group's full list, tap items and group icons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-mdpi")
public class TouchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Database database = Database.getDatabase(app);
    private final Host host = new Host();

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
        for (int i = 1; i <= 11; i++) {
            // Calls c1 to c11 are 1 to 11 minutes old with c1 the newest, so c11 is the one left
            // out of the ten rows.
            store(CallInfo.class, call("c" + i, i));
        }
    }

    @Test
    public void swipeRightMarksItemReadAndNextStoredItemMovesUp() {
        host.startHome();
        GroupView calls = host.group("Call Group");
        ItemView first = (ItemView) calls.getItems().get(0);
        // A 120 px move to the right over one second marks the item read by distance alone.
        drag(first, 0, 0, 120, 0, 1000);
        assertTrue(database.isMarkedRead(first.getData()));
        // Eleven unread calls less the one swiped leaves ten.
        assertEquals(10, database.getUnreadCount(CallInfo.class));
        // The row slides out, then c11 fills the tenth row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("c2,c3,c4,c5,c6,c7,c8,c9,c10,c11,", ids(calls));
    }

    @Test
    public void draggingStatusBarToTopShowsOneGroupsFullListAndIconCyclesEnabledGroups() {
        for (int i = 1; i <= 12; i++) {
            // Twelve items are two more than the group's rows, so the full list below has 12
            // entries.
            store(GoogleReaderInfo.class, news("n" + i, i));
        }
        // With Facebook disabled, the filter icon has to skip its group below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesActivity.getServiceKey(FacebookInfo.class), false).commit();
        host.startHome();
        // Reader's mark-read task runs at once, not on a thread that outlives the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StatusBar bar = HomeScreenTest.statusBar(host);
        Segment bottom = host.group("News Group").getSegment();
        // Starting 20 px inside the bar, 600 px upward over two seconds reaches the top edge.
        drag(bar, 20, 20, 0, -600, 2000);
        assertEquals(StatusBar.FILTER_TOP, bar.getFilterMode());
        assertSame(host.group("News Group"), bar.getLastBottFilterGroup());
        // Nothing is queued for the service before the swipe below.
        assertEquals(0, database.getDataForTypeToMarkReadOnService(GoogleReaderInfo.class, 10).size());
        // The whole list, not only the group's (at most 10) rows.
        ListView list = (ListView) bottom.getChildAt(bottom.getChildCount() - 1);
        assertEquals(12, list.getAdapter().getCount());
        // A row swiped right there is read and leaves the list.
        drag(((FilterListAdapter.FilterRow) list.getChildAt(0)).getItemView(), 0, 0, 120, 0, 1000);
        assertEquals(11, list.getAdapter().getCount());
        // Google Reader's group queues it to be marked read on the service.
        assertEquals("n1", database.getDataForTypeToMarkReadOnService(GoogleReaderInfo.class, 10).get(0).id);

        // The filter icon skips the disabled Facebook group.
        drag(bar, bar.getWidth() - 5, 20, 0, 0, 50);
        assertSame(host.group("Stock Group"), bar.getLastBottFilterGroup());

        // Straight to the bottom edge: the top segment shows its group too. The first move back
        // to the middle ends both lists.
        Segment top = host.group("Call Group").getSegment();
        // 1200 px down over two seconds overshoots to the bottom edge.
        drag(bar, 20, 20, 0, 1200, 2000);
        assertTrue(top.isInFilterMode() && bottom.isInFilterMode());
        // The events are sent by hand instead of through drag, so the top segment can be checked
        // between the move and the lift; the looper does not idle between them.
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        bar.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, at[1] + 20, 0));
        // This move is 200 px up from the press, back toward the middle of the screen.
        bar.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 20, at[1] - 180, 0));
        assertFalse(top.isInFilterMode());
        bar.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 20, at[1] - 180, 0));
        assertEquals(StatusBar.FILTER_NONE, bar.getFilterMode());
        assertFalse(bottom.isInFilterMode());
    }

    @Test
    public void markReadNeedsDistanceOrFlingAndTapsOpenItemsAndGroupIntents() {
        host.startHome();
        GroupView calls = host.group("Call Group");
        ItemView first = (ItemView) calls.getItems().get(0);
        // The move is ten pixels short of the required distance and slow over a full second, so it
        // is neither a swipe nor a fling: the item is not marked and snaps back to offset 0.
        drag(first, 0, 0, Style.getStyle().markReadXRequired - 10, 0, 1000);
        assertFalse(database.isMarkedRead(first.getData()));
        assertEquals(0, first.getXOffset());
        // A 40 px move in 20 ms is fast enough to count as a fling and marks the item read.
        drag(first, 0, 0, 40, 0, 20);
        assertTrue(database.isMarkedRead(first.getData()));
        // Idling lets the slide-out finish and the next call move up before the tap below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // An item opens its intent; coming back home updates its group.
        drag((View) calls.getItems().get(0), 0, 0, 0, 0, 50);
        assertEquals(CallLog.Calls.CONTENT_TYPE, shadowOf(app).getNextStartedActivity().getType());
        // The activity goes through a full stop and return; the services it starts are then
        // drained until one names the Call group.
        host.controller.pause().stop().restart().start().resume();
        Intent update;
        do {
            update = shadowOf(app).getNextStartedService();
        } while (update != null && !CallInfo.class.getName().equals(update.getStringExtra(Constants.EXTRA_GROUP_CLASS)));
        assertEquals(Constants.INTENT_ACTION_GROUP_UPDATE, update.getAction());

        // The group icon opens the first of its intents that an app handles.
        GroupView gmail = host.group("Gmail Group");
        Intent[] intents = GmailService.getIntents();
        // Only intents[1] is given a resolver here, and the tap on the icon must start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intents[1], new ResolveInfo());
        drag(gmail, gmail.getWidth() - 10, 10, 0, 0, 50);
        assertTrue(intents[1].filterEquals(shadowOf(app).getNextStartedActivity()));
        // Held on the same spot for a second, the touch is a long press, which starts an
        // ACTION_SENDTO intent instead.
        drag(gmail, gmail.getWidth() - 10, 10, 0, 0, 1000);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());

        // With no app for an item, a dialog says so.
        shadowOf(app).checkActivities(true);
        drag((View) calls.getItems().get(0), 0, 0, 0, 0, 50);
        assertEquals("Not Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Touches the view at (x, y) inside it, moves by (dx, dy) in two steps over millis while the
     * main looper runs (show press, long press), and lifts the finger 10 ms later.
     */
    private static void drag(View view, int x, int y, int dx, int dy, long millis) {
        int[] at = new int[2];
        // Events enter at the root view, so (x, y) inside the view is offset by the view's
        // position in the window.
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float startX = at[0] + x, startY = at[1] + y;
        // There is one start time t, and each event time adds the clock advanced by idleFor,
        // keeping event times in step with SystemClock. With millis 1000 the moves come at t+500
        // and t+1000 and the lift at t+1010.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, startX, startY, 0));
        for (int step = 1; step <= 2; step++) {
            // Idling before each move lets delayed press and long-press callbacks fire when due.
            // Int division halves the delta: dy -600 gives -300 at the first step and -600 at the
            // second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 2));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + step * (millis / 2), MotionEvent.ACTION_MOVE, startX + dx * step / 2, startY + dy * step / 2, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The lift is at the full displacement, so a zero delta makes the gesture a tap, or a long
        // press when millis is long.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 2 * (millis / 2) + 10, MotionEvent.ACTION_UP, startX + dx, startY + dy, 0));
        // The next frame lays the screen out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
