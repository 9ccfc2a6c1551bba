/*
 * Shows a fixed number of equal-width image spots, each holding an app icon or an add icon, and
 * keeps each spot's choice in shared preferences. Two pick flows meet here. Tapping an empty spot
 * records that spot and asks the activity for an app, which comes back through pickedApp. An app
 * handed to startPickSpotForApplication is instead placed by the next spot tap. cancelPickMode
 * clears both, and nothing loads or responds to taps until init supplies the apps adapter and the
 * activity.
 */
package com.larvalabs.slidescreen.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.larvalabs.slidescreen.ApplicationInfo;
import com.larvalabs.slidescreen.Constants;
import com.larvalabs.slidescreen.LauncherModel;
import com.larvalabs.slidescreen.SlideScreen;
import com.larvalabs.slidescreen.util.Util;

/**
 * The row of application shortcuts above the grid. Each spot's app is stored as a flattened
 * component name under "shortcut_" + spot in the default preferences.
 */
public class ShortcutGallery extends LinearLayout {

    private static final String PREF_SHORTCUT = "shortcut_";

    /**
     * apps and spots are parallel arrays indexed by spot number, and a null app means an empty
     * spot.
     */
    private final ApplicationInfo[] apps = new ApplicationInfo[Constants.NUM_SHORTCUTS];
    private final ImageView[] spots = new ImageView[Constants.NUM_SHORTCUTS];
    private LauncherModel.ApplicationsAdapter appsAdapter;
    private SlideScreen launcher;
    /** The empty spot that asked for an app, or -1. */
    private int spotWaitingForApp = -1;
    /** The long-pressed app waiting for a spot, or null. */
    private ApplicationInfo appWaitingForSpot;

    public ShortcutGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Each spot is 48 dp tall, e.g. 72 px at density 1.5; width 0 with weight 1 splits the row
        // equally among the spots.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < spots.length; i++) {
            final int spot = i;
            spots[i] = new ImageView(context);
            spots[i].setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    spotClicked(spot);
                }
            });
            addView(spots[i], new LayoutParams(0, size, 1f));
        }
        // Every spot shows as empty until init loads the stored shortcuts.
        showSpots();
    }

    public void init(Context context, LauncherModel.ApplicationsAdapter appsAdapter, SlideScreen launcher) {
        this.appsAdapter = appsAdapter;
        this.launcher = launcher;
        loadShortcuts();
    }

    /**
     * Fills the spots from the stored component names. A stored app missing from the grid leaves
     * its spot empty; its stored name is dropped when its package is gone, and kept otherwise (for
     * example on an unmounted SD card).
     */
    public void loadShortcuts() {
        // Before init there is no adapter to resolve names against, so nothing is loaded.
        if (appsAdapter == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (int i = 0; i < apps.length; i++) {
            String name = prefs.getString(PREF_SHORTCUT + i, null);
            // A stored string that doesn't parse as a component leaves the spot empty but stays
            // stored.
            ComponentName component = name != null ? ComponentName.unflattenFromString(name) : null;
            apps[i] = component != null ? appsAdapter.find(component) : null;
            if (component != null && apps[i] == null && !isInstalled(component.getPackageName())) {
                // commit writes each removal at once, one write per dropped spot.
                prefs.edit().remove(PREF_SHORTCUT + i).commit();
            }
        }
        showSpots();
    }

    /**
     * Puts the app picked from the grid into the spot that asked for it.
     */
    public void pickedApp(ApplicationInfo app) {
        // A pick that no spot asked for is ignored, and the waiting spot is cleared so a later
        // pick can't land there again.
        if (spotWaitingForApp != -1) {
            setShortcut(spotWaitingForApp, app);
            spotWaitingForApp = -1;
        }
    }

    /**
     * The next tap on a spot puts the app there.
     */
    public void startPickSpotForApplication(ApplicationInfo app) {
        // Starting this flow drops any spot still waiting for an app, so only one pick flow is
        // active at a time.
        spotWaitingForApp = -1;
        appWaitingForSpot = app;
        Util.startWiggleAnimation(this, Constants.WIGGLE_AMOUNT);
    }

    /**
     * Returns true when a spot was waiting for an app or an app for a spot.
     */
    public boolean cancelPickMode() {
        boolean cancelled = spotWaitingForApp != -1 || appWaitingForSpot != null;
        spotWaitingForApp = -1;
        appWaitingForSpot = null;
        // Animations are cancelled even when nothing was waiting.
        Util.cancelAllChildrenAnimation(this);
        return cancelled;
    }

    private void spotClicked(int spot) {
        if (launcher == null) {
            return;
        }
        // A waiting app takes priority over the tapped spot's own state and replaces whatever app
        // the spot held.
        if (appWaitingForSpot != null) {
            setShortcut(spot, appWaitingForSpot);
            // Ends the activity's spot picking too: the grid fades back in and is enabled again.
            launcher.cancelShortcutModes();
        } else if (apps[spot] == null) {
            // Remembering the spot tells pickedApp where the chosen app goes.
            spotWaitingForApp = spot;
            launcher.startAppPickMode();
        } else {
            // A filled spot simply launches its app's intent through the activity.
            launcher.startActivitySafely(apps[spot].intent);
        }
    }

    private void setShortcut(int spot, ApplicationInfo app) {
        Util.debug("SlideScreen", "Shortcut spot " + spot + " set to " + app.intent.getComponent());
        apps[spot] = app;
        // Only the flattened component name is stored, not the ApplicationInfo, so loadShortcuts
        // must look the app up again in the adapter.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREF_SHORTCUT + spot, app.intent.getComponent().flattenToString()).commit();
        showSpots();
    }

    private boolean isInstalled(String packageName) {
        try {
            // Flag 0 asks for no extra package details; all that matters is whether the lookup
            // throws.
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showSpots() {
        for (int i = 0; i < spots.length; i++) {
            if (apps[i] != null) {
                spots[i].setImageDrawable(apps[i].icon);
                spots[i].setContentDescription(apps[i].title);
            } else {
                spots[i].setImageResource(android.R.drawable.ic_menu_add);
                spots[i].setContentDescription("Empty shortcut");
            }
        }
    }
}
