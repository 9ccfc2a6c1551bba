/*
 * Robolectric tests of the first-run setup wizard and of Help, which shows the same pages. setUp
 * removes the wizard-shown flag, so the home activity starts in the wizard unless a test stores
 * the flag first. The helpers find the wizard through its title view, press its Next button, or
 * send the Back key to the activity.
 */
package com.larvalabs.slidescreen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.larvalabs.slidescreen.Host;
import com.larvalabs.slidescreen.R;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.preference.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first-run wizard and Help: pages with Back and Next, the Back key, and the stored flag.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    private SharedPreferences prefs;
    private SlideScreen activity;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With the key removed, getBoolean falls back to its default, so each test starts as a
        // first run unless it stores the flag.
        prefs.edit().remove(PreferencesActivity.SETTING_WIZARD_SHOWN).commit();
    }

    private SetupWizard wizard() {
        TextView title = (TextView) activity.findViewById(R.id.wizard_title);
        // The wizard is found as the title view's direct parent. When there is no title view, no
        // wizard is on screen and null is returned.
        return title == null ? null : (SetupWizard) title.getParent();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.wizard_title)).getText().toString();
    }

    private void next() {
        activity.findViewById(R.id.wizard_next_button).performClick();
    }

    private void back() {
        // Only a key-down event is sent, with no key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Presses Next until the wizard is gone; returns the number of pages seen. */
    private int walkToEnd() {
        int pages = 0;
        // The cap of 20 ends the loop if Next never closes the wizard; the returned count then
        // fails the page-count assertions.
        while (wizard() != null && pages < 20) {
            pages++;
            next();
        }
        return pages;
    }

    @Test
    public void firstStartWalksWizardToHomeAndStoresFlag() {
        Host host = new Host();
        activity = host.startHome();
        assertEquals("Welcome", title());
        assertNull(activity.findViewById(R.id.all_apps));

        // Six presses from the Welcome page close the first-run wizard; Help, below, closes after
        // five.
        assertEquals(6, walkToEnd());
        assertTrue(prefs.getBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, false));
        assertNotNull(activity.findViewById(R.id.all_apps));
        assertFalse(activity.isShowingSetupWizard());

        // Unchecking "Setup Complete" in settings brings the wizard back on the next resume.
        prefs.edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, false).commit();
        // The flag is checked again on resume, so clearing it reopens the wizard at its first
        // page.
        host.controller.pause().resume();
        assertEquals("Welcome", title());
    }

    @Test
    public void helpShowsPagesWhereBackKeyStepsBackAndEndsHome() {
        prefs.edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
        activity = new Host().startHome();
        assertNull(wizard());

        // The menu item with id 3 opens Help on its first page.
        shadowOf(activity).clickMenuItem(3);
        String first = title();
        // Back on the first page keeps the wizard open at index 0 instead of leaving it.
        back();
        assertEquals(0, wizard().getIndex());
        next();
        next();
        assertEquals(2, wizard().getIndex());
        back();
        assertEquals(1, wizard().getIndex());
        // Two Back presses undo the two Next presses and return to the page that was first shown.
        back();
        assertEquals(first, title());

        assertEquals(5, walkToEnd());
        assertNotNull(activity.findViewById(R.id.all_apps));
    }
}
