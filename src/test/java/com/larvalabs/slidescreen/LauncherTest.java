/*
 * Drives the launcher screen through Host. Three apps are registered in the package manager before
 * start, and the setup wizard is marked as shown so the home screen comes up directly. Helpers
 * send key presses, find which grid position holds a label, long-press grid items and read the
 * package of the last started activity. The tests follow the flip between home and grid, the
 * shortcut bar's pick states, shortcuts kept across a new start, the grid's sorting and its
 * updates on package broadcasts, and the options menu.
 */
package com.larvalabs.slidescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.ui.ShortcutGallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The application grid behind the Menu key, the shortcut bar over it and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private SlideScreen activity;
    private GridView grid;
    private ShortcutGallery bar;

    @Before
    public void setUp() {
        // Marking the wizard as shown keeps it from being shown on top of the home screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
        addApp("com.example.zeta", "Zeta");
        // "alpha" is lowercase, yet the sorting test expects it before "Mid" and "Zeta", so the
        // grid's order ignores case.
        addApp("com.example.alpha", "alpha");
        addApp("com.example.mid", "Mid");
        start();
    }

    /** Starts as a new process would: the model, static in SlideScreen, starts empty. */
    private void start() {
        host = new Host();
        activity = host.startHome();
        grid = (GridView) activity.findViewById(R.id.all_apps);
        bar = (ShortcutGallery) activity.findViewById(R.id.shortcut_gallery);
    }

    private void addApp(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // addActivityIfNotPresent returns the activity's info, and its nonLocalizedLabel is the
        // title the grid matches on.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities with a MAIN and LAUNCHER filter are registered this way, and these are
        // the ones the grid lists.
        pm.addIntentFilterForActivity(component, filter);
    }

    private void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Idling the main looper runs whatever the key handler posted before the test checks
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean gridShowing() {
        // The grid sits two levels inside a ViewFlipper, and display index 1 is the page holding
        // it.
        return ((ViewFlipper) ((View) grid.getParent()).getParent()).getDisplayedChild() == 1;
    }

    private int position(String label) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((ApplicationInfo) grid.getItemAtPosition(i)).title.toString().equals(label)) {
                return i;
            }
        }
        // Returns -1 when no item has that label, which the removal test relies on.
        return -1;
    }

    private void longPress(String label) {
        // Calls the listener directly with a null view, the label's position and id 0, as a long
        // press would.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(label), 0);
    }

    private String startedPackage() {
        // getNextStartedActivity removes the record it returns, so each call sees only the starts
        // since the previous one. It returns null when there are none.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getPackageName();
    }

    @Test
    public void menuFlipsToGridWhereTapLaunchesAndBackReturnsHome() {
        assertFalse(gridShowing());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(true, gridShowing());
        // With no pick in progress, a tap launches the app.
        grid.performItemClick(null, position("Mid"), 0);
        assertEquals("com.example.mid", startedPackage());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(gridShowing());
    }

    @Test
    public void shortcutPlacedFromGridSurvivesRestartAndLaunches() {
        key(KeyEvent.KEYCODE_MENU);
        longPress("Mid");
        // After the long press, a tap on bar spot 2 places Mid there and returns to state NONE.
        bar.getChildAt(2).performClick();
        assertEquals(SlideScreen.AppListState.NONE, activity.getCurrentAppListState());

        // Pausing the first activity and then building a new Host acts as a fresh process, so the
        // shortcut can only come back from stored preferences.
        host.controller.pause();
        start();
        assertEquals("Mid", bar.getChildAt(2).getContentDescription());
        bar.getChildAt(2).performClick();
        assertEquals("com.example.mid", startedPackage());
    }

    @Test
    public void gridIsSortedByLabelAndFollowsPackageChanges() {
        assertEquals(0, position("alpha"));
        assertEquals(1, position("Mid"));
        assertEquals(grid.getCount() - 1, position("Zeta"));

        // An empty spot asks for an app; the next tap in the grid places it.
        key(KeyEvent.KEYCODE_MENU);
        bar.getChildAt(0).performClick();
        assertEquals(SlideScreen.AppListState.PICK_APP, activity.getCurrentAppListState());
        grid.performItemClick(null, position("alpha"), 0);
        assertEquals("alpha", bar.getChildAt(0).getContentDescription());
        // The tap that fills a spot launches nothing.
        assertNull(startedPackage());

        addApp("com.example.beta", "Beta");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.beta")));
        shadowOf(Looper.getMainLooper()).idle();
        // Beta sorts between alpha and Mid, so it takes position 1.
        assertEquals(1, position("Beta"));

        shadowOf(app.getPackageManager()).removePackage("com.example.alpha");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.alpha")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, position("alpha"));
        // Removing the package empties its shortcut spot and deletes the stored shortcut_0 key.
        assertEquals("Empty shortcut", bar.getChildAt(0).getContentDescription());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("shortcut_0", null));
    }

    @Test
    public void backCancelsPickModesBeforeLeavingTheGrid() {
        key(KeyEvent.KEYCODE_MENU);
        longPress("Zeta");
        // A long press alone enters PICKING_SPOT, which waits for a tap on a bar spot.
        assertEquals(SlideScreen.AppListState.PICKING_SPOT, activity.getCurrentAppListState());
        key(KeyEvent.KEYCODE_BACK);
        // The first Back only leaves the pick state, and the grid stays up.
        assertEquals(SlideScreen.AppListState.NONE, activity.getCurrentAppListState());
        assertEquals(true, gridShowing());

        // A spot that asked for an app no longer waits once Back cancelled it: the tap launches.
        bar.getChildAt(1).performClick();
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(true, gridShowing());
        grid.performItemClick(null, position("Zeta"), 0);
        assertEquals("com.example.zeta", startedPackage());
        assertEquals("Empty shortcut", bar.getChildAt(1).getContentDescription());
    }

    @Test
    public void optionsMenuOpensPhoneSettingsOrSaysNoneIsThere() {
        // Home Settings and Help: see SettingsTest and SetupWizardTest.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // checkActivities(true) makes a start with no matching activity fail. The second click
        // therefore finds no settings activity, and a toast appears instead.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(2);
        assertNotNull(ShadowToast.getLatestToast());
    }
}
