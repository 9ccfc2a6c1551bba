/*
 * Shared constants for the app: intent actions and extra keys, log tags, limits on shortcuts and
 * item counts, network labels and default update frequencies. Every member is static, so callers
 * read the values directly without creating an instance.
 */
package com.larvalabs.slidescreen;

import android.os.Build;

import com.larvalabs.slidescreen.service.DataService;

public class Constants {

    public static final String CLIENT = "SlideScreen";

    public static final String SERVICE_NAME_READER = "reader";
    public static final String SERVICE_NAME_FINANCE = "finance";

    public static final String EXTRA_GOOGLE_SERVICE_NAME = "googleServiceName";
    public static final String EXTRA_GOOGLE_ACCOUNT = "googleAccount";
    public static final String EXTRA_GOOGLE_TOKEN = "token";

    public static final String EXTRA_GROUP_CLASS = "groupClass";

    public static final String EXTRA_DATABASE_CLEANUP_FLAG = "cleanUp";

    /**
     * Each custom action is prefixed with the app's package name so it cannot clash with actions
     * broadcast by other apps.
     */
    public static final String INTENT_ACTION_GOOGLE_ACCOUNTS = "com.larvalabs.slidescreen.GOOGLE_ACCOUNTS";
    public static final String INTENT_ACTION_GOOGLE_LOGIN = "com.larvalabs.slidescreen.GOOGLE_LOGIN";
    public static final String INTENT_ACTION_ALL_LOCAL_GROUPS_UPDATE = "com.larvalabs.slidescreen.UPDATE_ALL_LOCAL_GROUPS";
    public static final String INTENT_ACTION_GROUP_UPDATE = "com.larvalabs.slidescreen.UPDATE";
    public static final String INTENT_ACTION_DATABASE_CLEANUP = "com.larvalabs.slidescreen.DATABASE_CLEANUP";
    public static final String INTENT_ACTION_DATABASE_RESET = "com.larvalabs.slidescreen.DATABASE_RESET";

    // Platform action and extra names for apps on external storage.
    public static final String ACTION_EXTERNAL_APPLICATIONS_AVAILABLE = "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE";
    public static final String ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE = "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE";
    public static final String EXTRA_CHANGED_PACKAGE_LIST = "android.intent.extra.changed_package_list";

    // Number of shortcuts supported.
    public static final int NUM_SHORTCUTS = 8;
    public static final int NUM_SHORTCUT_PANELS = 4;

    public static final float WIGGLE_AMOUNT = 0.02f;

    public static final String TAG_BASE = "SlideScreen";
    public static final String TAG_DATABASE = "SlideScreen.DB";
    public static final String TAG_SERVICE = "SlideScreen.Service";
    public static final String TAG_LIFECYCLE = "SlideScreen.Lifecycle";
    public static final String TAG_LAYOUT = "SlideScreen.Layout";

    /**
     * Covers every tag above except TAG_LAYOUT, so layout log lines are left out of error reports.
     */
    public static final String[] ERROR_REPORT_INCLUDE_TAGS = {
            Constants.TAG_BASE,
            Constants.TAG_DATABASE,
            Constants.TAG_SERVICE,
            Constants.TAG_LIFECYCLE
    };

    /**
     * Read once during class initialization by parsing the string form of the platform SDK level,
     * for example "7" becomes 7. A non-numeric value would throw NumberFormatException and make
     * the class fail to load. Unlike the other fields, it is not final.
     */
    public static int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Short labels for the connection type; any type not matched by the other labels falls back to
     * "1x".
     */
    public static final String NETWORK_NAME_UNKNOWN = "1x";
    public static final String NETWORK_NAME_WIFI = "WF";
    public static final String NETWORK_NAME_3G = "3G";
    public static final String NETWORK_NAME_GRPS = "G";
    public static final String NETWORK_NAME_EDGE = "E";

    /**
     * The load limits for the source and the database are both 50.
     */
    public static final int MAX_ITEMS_TO_LOAD_FROM_SOURCE = 50;
    public static final int MAX_ITEMS_TO_LOAD_FROM_DB = 50;

    public static final int MAX_IMAGE_LOAD_DIMENSION = 600;

    /**
     * Each of the three content kinds has its own default, built from DataService's
     * UpdateFrequency values.
     */
    public static final DataService.UpdateFrequency UPDATE_FREQ_TOPGROUPS_DEFAULT = DataService.UpdateFrequency.MIN15;
    public static final DataService.UpdateFrequency UPDATE_FREQ_BOTTOMGROUPS_DEFAULT = DataService.UpdateFrequency.MIN30;
    public static final DataService.UpdateFrequency UPDATE_FREQ_WEATHER_DEFAULT = DataService.UpdateFrequency.HOUR;
}
