/*
 * Builds the settings screen for the app and holds the shared-preference key constants and helpers
 * that other code uses. The screen is built only after the bind to GroupUpdateService connects.
 * The bound service then adds its own preference groups to a root that already has the global,
 * services and weather screens. The service checkboxes are split into a top half and a bottom
 * half, and each half must keep at least one service checked. The activity is also the Twitter and
 * Facebook login entry point, and it listens for shared-preference changes to keep the weather
 * location summary current.
 */
package com.larvalabs.slidescreen.preference;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.larvalabs.slidescreen.GroupUpdateService;
import com.larvalabs.slidescreen.info.CalendarInfo;
import com.larvalabs.slidescreen.info.CallInfo;
import com.larvalabs.slidescreen.info.FacebookInfo;
import com.larvalabs.slidescreen.info.GmailInfo;
import com.larvalabs.slidescreen.info.GoogleReaderInfo;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.info.SenderTimeandTextInfo;
import com.larvalabs.slidescreen.info.StockInfo;
import com.larvalabs.slidescreen.info.TwitterInfo;
import com.larvalabs.slidescreen.info.WeatherInfo;
import com.larvalabs.slidescreen.service.FacebookService;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.ui.WeatherPreference;
import com.larvalabs.slidescreen.util.ConfirmCancelPreference;
import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.Util;

/**
 * Registers itself as a shared-preference listener in onCreate and removes itself in onDestroy, so
 * onSharedPreferenceChanged runs only while the activity exists.
 */
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The first four entries of SETTING_SERVICES and SETTING_SERVICE_NAMES are top services and
     * the rest are bottom services; with eight entries, topPrefs and bottomPrefs get four slots
     * each.
     */
    public static final int NUM_TOP_SERVICES = 4;
    /**
     * Prefix of the per-service enable keys, for example
     * "serviceEnabled-com.larvalabs.slidescreen.info.GmailInfo"; getServiceType strips it off
     * again.
     */
    public static final String SETTING_SERVICES_PREFIX = "serviceEnabled-";
    public static final String WEATHER_PREFERENCE_SCREEN = "weather_preference_screen";
    public static final String SETTING_HAPTIC_FEEDBACK = "doHapticFeedback";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null until the bind
     * completes.
     */
    private GroupUpdateService boundUpdateService;
    /**
     * Filled by createPreferenceHierarchy in SETTING_SERVICES order; the service checkbox listener
     * reads these arrays to count the checked boxes in one half.
     */
    private CheckBoxPreference[] topPrefs = new CheckBoxPreference[NUM_TOP_SERVICES];
    private CheckBoxPreference[] bottomPrefs = new CheckBoxPreference[SETTING_SERVICES.length - NUM_TOP_SERVICES];
    public static final String SETTING_SENSOR_ENABLED = "orientationSensorEnabled";
    public static final boolean SETTING_SENSOR_ENABLED_DEFAULT = false;
    public static final String SETTING_SENDERRORS = "sendErrorReports";
    
    /**
     * Name of the intent extra that selects which group to open; onCreate copies its value into
     * groupToLaunch.
     */
    public static String SETTING_GROUP_KEY = "launchSettingsGroupKey";
    public static String SETTING_WIZARD_SHOWN = "setupWizardShown";

    private static final int MESSAGEPUBLISHED = 2;
    private static final int PERMISSIONREQUESTCODE = 1;
    private static final String kGetSessionProxy = null;
    private String lastFacebookLoginName;

    /**
     * Binding is asynchronous, so the preference screen is set here rather than in onCreate; the
     * activity is given no screen until this callback runs.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established;
            // the service is local, so its binder gives direct access to it.
            boundUpdateService = ((GroupUpdateService.LocalBinder) service).getService();
            Util.debug("Received group to launch: " + groupToLaunch);
            // Both branches pass groupToLaunch's value, and a null group builds the full
            // hierarchy.
            if (groupToLaunch != null) {
                setPreferenceScreen(createPreferenceHierarchy(boundUpdateService, groupToLaunch));
            } else {
                setPreferenceScreen(createPreferenceHierarchy(boundUpdateService, null));
            }
            Util.debug("Service was bound successfully.");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            Util.debug("Unbinding service");
            // Detaches the service's listener before the reference is dropped.
            boundUpdateService.setListener(null);
            boundUpdateService = null;
        }
    };

    /**
     * Read from the launch intent in onCreate and passed on as the requested group when the bind
     * connects; the connect callback is delivered on the main thread after onCreate returns, so
     * the value is already set.
     */
    private String groupToLaunch = null;

    public static final String SETTING_WEATHER_TEMP_CELCIUS = WeatherInfo.class.getName() + "_tempInCelcius";
    public static final String SETTING_WEATHER_GPS = WeatherInfo.class.getName() + "_useGPSForWeatherLocation";
    public static final boolean SETTING_WEATHER_GPS_DEFAULT = false;
    /**
     * The weather keys are the WeatherInfo class name plus a suffix, for example
     * "com.larvalabs.slidescreen.info.WeatherInfo_location".
     */
    public static final String SETTING_WEATHER_LOCATIONNAME = WeatherInfo.class.getName() + "_location";
    public static final String SETTING_WEATHER_LOCATIONNAME_DEFAULT = "New York, NY";
    public static final String SETTING_WEATHER_PREFIX = WeatherInfo.class.getName() + "_";
    public static final String SETTING_STATUS_BAR_ALWAYS_VISIBLE = "statusBarAlwaysVisible";
    public static final boolean SETTING_STATUS_BAR_ALWAYS_VISIBLE_DEFAULT = false;
    /**
     * Has no entry in the UI; when it changes, onSharedPreferenceChanged refreshes the weather
     * summary just as it does for a location change.
     */
    public static final String SETTING_WEATHER_DUMMY_REFRESH_WEATHER = "dummyRefreshWeather";

    /**
     * Builds the enable key for an info class from the prefix and the fully qualified class name.
     */
    public static <T extends InfoData> String getServiceKey(Class<T> infoClass) {
        return PreferencesActivity.SETTING_SERVICES_PREFIX + infoClass.getName();
    }
    
    /**
     * True for any key built by getServiceKey.
     */
    public static boolean isSettingGroupEnabledType(String key) {
        return key.startsWith(SETTING_SERVICES_PREFIX);
    }
    
    /**
     * Returns the class name encoded in an enable key, so
     * "serviceEnabled-com.larvalabs.slidescreen.info.CallInfo" gives
     * "com.larvalabs.slidescreen.info.CallInfo"; any key without the prefix gives null.
     */
    public static String getServiceType(String key) {
        String serviceType = null;
        if (key.startsWith(SETTING_SERVICES_PREFIX)) {
            serviceType = key.substring(SETTING_SERVICES_PREFIX.length());
        }
        return serviceType;
    }

    /**
     * Called from the Facebook auth and logout listeners so the Facebook group reloads once its
     * login state changes.
     */
    public void scheduleGroupReload(Class<? extends InfoData> infoClass) {
        Util.debug("Forcing group reload for group: " + infoClass);
        SharedPreferences sp = PreferencesActivity.this.getPreferenceManager().getSharedPreferences();
        // The key is the info class name plus "_dummyReload", e.g.
        // "com.larvalabs.slidescreen.info.FacebookInfo_dummyReload". The value is flipped, since
        // only a changed value reaches the listeners, and commit writes it synchronously.
        String key = infoClass.getName() + "_dummyReload";
        sp.edit().putBoolean(key, !sp.getBoolean(key, false)).commit();
    }

    /**
     * Order matters: indexes 0 to 3 are top services and 4 to 7 are bottom services, and each
     * index must match the same index in SETTING_SERVICE_NAMES.
     */
    public static final String[] SETTING_SERVICES = {
            getServiceKey(CallInfo.class),
            getServiceKey(SenderTimeandTextInfo.class),
            getServiceKey(GmailInfo.class),
            getServiceKey(CalendarInfo.class),
            getServiceKey(GoogleReaderInfo.class),
            getServiceKey(StockInfo.class),
            getServiceKey(TwitterInfo.class),
            getServiceKey(FacebookInfo.class),
    };

    /**
     * Checkbox titles, matched to SETTING_SERVICES by index.
     */
    public static final String[] SETTING_SERVICE_NAMES = {
            "Phone Calls (Top)",
            "SMS and MMS (Top)",
            "Gmail (Top)",
            "Calendar (Top)",
            "Google Reader (Bottom)",
            "Stocks (Bottom)",
            "Twitter (Bottom)",
            "Facebook (Bottom)",
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The hierarchy is built only once this bind connects, in mConnection; BIND_AUTO_CREATE
        // starts the service if it is not already running.
        bindService(new Intent(this, GroupUpdateService.class), mConnection, Context.BIND_AUTO_CREATE);
        // With no extras, groupToLaunch stays null and the full hierarchy is built.
        if (getIntent().getExtras() != null) {
            groupToLaunch = getIntent().getExtras().getString(SETTING_GROUP_KEY);
        } else {
            groupToLaunch = null;
        }
	    
	    // Listen for preference changes
	    SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
        // Paired with the unregister in onDestroy; while registered, this listener keeps the
        // weather location summary current.
        sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
	    groupToLaunch = null;
        // Balances the bindService call in onCreate.
        unbindService(mConnection);
        
        SharedPreferences sharedPref = getPreferenceManager().getSharedPreferences();
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        
        super.onDestroy();
	}
	
    /**
     * Builds a root screen with the global checkboxes, a services screen and a weather screen.
     * Unless requestedGroup equals WEATHER_PREFERENCE_SCREEN, it also adds the system settings,
     * lets the data service append its groups, and adds Twitter and Facebook login entries. When
     * the weather group is requested, the return value is the weather screen alone, not root, and
     * dataService is not used.
     */
    private PreferenceScreen createPreferenceHierarchy(GroupUpdateService dataService, final String requestedGroup) {
        PreferenceScreen root, prefs;
        PreferenceCategory inlinePrefCat;
        final SharedPreferences sharedPrefs = this.getPreferenceManager().getSharedPreferences();
        
        // Root
        root = this.getPreferenceManager().createPreferenceScreen(this);

        // Inline preferences
        inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle("Global Settings");
        root.addPreference(inlinePrefCat);

        // General haptic feedback
        CheckBoxPreference checkboxPrefHaptic = new CheckBoxPreference(this);
        checkboxPrefHaptic.setKey(SETTING_HAPTIC_FEEDBACK);
        // The key ties each checkbox to a shared preference, and the default applies only while
        // that key has no stored value.
        checkboxPrefHaptic.setDefaultValue(true);
        checkboxPrefHaptic.setTitle("Haptic Feedback");
        checkboxPrefHaptic.setSummary("Perform haptic feedback for actions.");
        inlinePrefCat.addPreference(checkboxPrefHaptic);

        // Status bar always on?
        CheckBoxPreference checkboxPrefStatus = new CheckBoxPreference(this);
        checkboxPrefStatus.setKey(SETTING_STATUS_BAR_ALWAYS_VISIBLE);
        checkboxPrefStatus.setDefaultValue(SETTING_STATUS_BAR_ALWAYS_VISIBLE_DEFAULT);
        checkboxPrefStatus.setTitle("Status Bar Visible");
        checkboxPrefStatus.setSummary("Status bar always visible.");
        inlinePrefCat.addPreference(checkboxPrefStatus);

        // Orientation sensor?
        CheckBoxPreference checkboxPrefSensor = new CheckBoxPreference(this);
        checkboxPrefSensor.setKey(SETTING_SENSOR_ENABLED);
        checkboxPrefSensor.setDefaultValue(SETTING_SENSOR_ENABLED_DEFAULT);
        checkboxPrefSensor.setTitle("Orientation Sensor");
        checkboxPrefSensor.setSummary("Allow interface to change based on orientation of phone.");
        inlinePrefCat.addPreference(checkboxPrefSensor);

        // Screen for enabling and disabling services
        prefs = this.getPreferenceManager().createPreferenceScreen(this);
        prefs.setKey("service_preference_screen");
        prefs.setTitle("Services");
        prefs.setSummary("Enable and disable services.");
        root.addPreference(prefs);

        // Toggle they type of data is displayed
        for (int i = 0; i < SETTING_SERVICES.length; i++) {
            final String serviceKey = SETTING_SERVICES[i];
            // For i = 5 (Stocks), isTop is false, so the box goes into bottomPrefs[1].
            final boolean isTop = i < NUM_TOP_SERVICES;
            CheckBoxPreference checkboxPref = new CheckBoxPreference(this);
            checkboxPref.setKey(serviceKey);
            checkboxPref.setDefaultValue(true);
            checkboxPref.setTitle(SETTING_SERVICE_NAMES[i]);
            // A change is allowed only if at least one other box in the same half is checked. For
            // example, unchecking Calls while the other three top boxes are already off counts 0,
            // returns false and shows the dialog. The count ignores newValue, so checking a box is
            // judged by the same rule.
            checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int numChecked = 0;
                    CheckBoxPreference[] prefsToCheck = isTop ? topPrefs : bottomPrefs;
                    for (int i = 0; i < prefsToCheck.length; i++) {
                        CheckBoxPreference serviceCB = prefsToCheck[i];
                        // Skips the box being changed, because its isChecked still holds the old
                        // value while this listener runs.
                        if (serviceCB != preference && serviceCB.isChecked()) {
                            numChecked++;
                        }
                    }
                    if (numChecked > 0) {
                        return true;
                    } else {
                        Util.debug("SlideScreen", "Must have at least one service checked.");
                        AlertDialog errorAlert = new AlertDialog.Builder(PreferencesActivity.this)
                                .setTitle("Too Few Services")
                                .setMessage("You must have at least one " + (isTop ? "top" : "bottom") + " service enabled.")
                                .setPositiveButton("OK", null)
                                .create();
                        errorAlert.show();
                        // Returning false cancels the change, so the stored value stays as it was.
                        return false;
                    }
                }
            });
            if (i < NUM_TOP_SERVICES) {
                topPrefs[i] = checkboxPref;
            } else {
                bottomPrefs[i - NUM_TOP_SERVICES] = checkboxPref;
            }
            prefs.addPreference(checkboxPref);
        }

        // Always here weather options
        prefs = this.getPreferenceManager().createPreferenceScreen(this);
        prefs.setKey(WEATHER_PREFERENCE_SCREEN);
        prefs.setTitle("Weather");
        prefs.setSummary("Set weather preferences.");
        root.addPreference(prefs);
        // The haptic variable is reused for the Celsius checkbox; the haptic box itself was
        // already added to the global category.
        checkboxPrefHaptic = new CheckBoxPreference(this);
        checkboxPrefHaptic.setKey(SETTING_WEATHER_TEMP_CELCIUS);
        checkboxPrefHaptic.setDefaultValue(false);
        checkboxPrefHaptic.setTitle("Show Temp in Celsius");
        prefs.addPreference(checkboxPrefHaptic);
        // Kept in a field so the GPS listener and onSharedPreferenceChanged can update it later.
        weatherPref = new WeatherPreference(this, null);

        CheckBoxPreference checkboxGPSPref = new CheckBoxPreference(this);
        checkboxGPSPref.setKey(SETTING_WEATHER_GPS);
        checkboxGPSPref.setDefaultValue(SETTING_WEATHER_GPS_DEFAULT);
        checkboxGPSPref.setTitle("Use GPS");
        checkboxGPSPref.setSummary("Use GPS to load weather for current location. (Beta)");
        // Turning GPS on disables manual location entry and shows a searching summary; turning it
        // off only re-enables the entry and leaves the summary to be replaced later.
        checkboxGPSPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean gpsEnabled = (Boolean) newValue;
                weatherPref.setEnabled(!gpsEnabled);
                if (gpsEnabled) {
                    weatherPref.setCustomSummary("(Finding via GPS...)");
                }
                return true;
            }
        });

        // Sets the starting enabled state from the stored GPS flag, because the change listener
        // fires only on later changes.
        weatherPref.setEnabled(!sharedPrefs.getBoolean(SETTING_WEATHER_GPS, false));
        prefs.addPreference(checkboxGPSPref);
        prefs.addPreference(weatherPref);
        
        // Calling equals on the constant also handles a null requestedGroup, which leads to the
        // full hierarchy.
        if (!WEATHER_PREFERENCE_SCREEN.equals(requestedGroup)) {
            // General system options group
            PreferenceScreen prefsSystem = this.getPreferenceManager().createPreferenceScreen(this);
            prefsSystem.setKey("system_preference_screen");
            prefsSystem.setTitle("System");
            prefsSystem.setSummary("System settings and reset.");
            root.addPreference(prefsSystem);
            // Confirming sends an intent with the DATABASE_RESET action to the update service;
            // cancelling only logs.
            ConfirmCancelPreference confirmResetPref = new ConfirmCancelPreference(this, null, "Reset Database?", "This will cause all data to be reloaded.") {
                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    if (positiveResult) {
                        Util.debug("Reset database requested");
                        Intent intent = new Intent(getContext(), GroupUpdateService.class);
                        intent.setAction("com.larvalabs.slidescreen.DATABASE_RESET");
                        getContext().startService(intent);
                        Toast.makeText(getContext(), "Database reset, reloading data.", 1000).show();
                    } else {
                        Util.debug("Reset database cancelled");
                    }
                }
            };
            confirmResetPref.setTitle("Database Reset");
            confirmResetPref.setSummary("Recreate database and reload data.");
            prefsSystem.addPreference(confirmResetPref);
            
            // Report crashes?
            CheckBoxPreference checkboxPrefBugs = new CheckBoxPreference(this);
            checkboxPrefBugs.setKey(SETTING_SENDERRORS);
            checkboxPrefBugs.setDefaultValue(true);
            checkboxPrefBugs.setTitle("Report Crashes");
            checkboxPrefBugs.setSummary("Send crash reports to support?");
            prefsSystem.addPreference(checkboxPrefBugs);
            
            // Send system report to support
            ConfirmCancelPreference sendSystemReportPref = new ConfirmCancelPreference(this, null, "Send System Report?",
                    "This will cause an email to be generated with the system status. Note: Crash log may contain any information shown on screen.") {
                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    if (positiveResult) {
                        Toast.makeText(getContext(), "Generating email...", 1000).show();
                        // The placeholder line comes first so the user writes above the system
                        // description.
                        String details = "\n\n[Please describe issue above here]\n\n" + SystemStatus.getSystemDescription(getContext());
                        Util.sendEmail(getContext(), "support@helpdesk.example", "Homescreen System Status", details, "Send Error Report Via:");
                    } else {
                        Util.debug("Cancelled sending system report");
                    }
                }
            };
            sendSystemReportPref.setTitle("Email System Report");
            sendSystemReportPref.setSummary("Send an email to support now.");
            prefsSystem.addPreference(sendSystemReportPref);
            
            // Setup wizard complete flag
            CheckBoxPreference checkboxPrefWizard = new CheckBoxPreference(this);
            checkboxPrefWizard.setKey(SETTING_WIZARD_SHOWN);
            checkboxPrefWizard.setDefaultValue(false);
            checkboxPrefWizard.setTitle("Setup Complete");
            checkboxPrefWizard.setSummary("Uncheck to re-run setup wizard.");
            prefsSystem.addPreference(checkboxPrefWizard);
            
            // Category header placed ahead of the groups that the data service appends next.
            PreferenceCategory rawPrefs = new PreferenceCategory(this);
            rawPrefs.setTitle("Service Settings");
            root.addPreference(rawPrefs);
            // The returned screen replaces root, and the Twitter and Facebook lookups below search
            // that returned screen.
            root = dataService.getPreferences(root, this.getPreferenceManager(), this, requestedGroup);
            
            // The cast expects "twitter_group", if present, to be a PreferenceScreen; if the key
            // is missing, findPreference gives null and no login entry is added.
            final PreferenceScreen twitPrefs = (PreferenceScreen) root.findPreference("twitter_group");
            if (twitPrefs != null) {
                twitLoginPref = new Preference(PreferencesActivity.this);
                twitLoginPref.setTitle("Login");
                twitLoginPref.setSummary("Press to check/reset Twitter login.");
                twitLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        askOAuth();
                        return true;
                    }
                });
                twitPrefs.addPreference(twitLoginPref);
            }
            
            final PreferenceScreen fbPrefs = (PreferenceScreen) root.findPreference("facebook_group");
            if (fbPrefs != null) {
                // Restoring a saved session lets isSessionValid reflect an earlier login, which
                // decides whether the entry starts as Login or Logout.
                final Facebook facebook = new Facebook();
                SessionStore.restore(facebook, this);
                // Registered each time a hierarchy with a Facebook group is built; these listeners
                // update fbLoginPref, save or clear the session, and reload the Facebook group.
                SessionEvents.addAuthListener(new SampleAuthListener(facebook));
                SessionEvents.addLogoutListener(new SampleLogoutListener());

                fbLoginPref = new Preference(PreferencesActivity.this);
                if (!facebook.isSessionValid()) {
                    fbLoginPref.setTitle("Login");
                    fbLoginPref.setSummary("Press to log into Facebook.");
                } else {
                    fbLoginPref.setTitle("Logout");
                    fbLoginPref.setSummary("Press to log out of Facebook.");
                }
                fbLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The session is checked at click time, so a login or logout after the
                        // screen was built is taken into account. Logout runs asynchronously and
                        // LogoutRequestListener finishes it; login results go to
                        // LoginDialogListener, which reports them through SessionEvents.
                        if (facebook.isSessionValid()) {
                            SessionEvents.onLogoutBegin();
                            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
                            asyncRunner.logout(preference.getContext(), new LogoutRequestListener());
                        } else {
                            facebook.authorize(preference.getContext(), "YOUR_FACEBOOK_APP_ID", FacebookService.PERMISSIONS, new LoginDialogListener());
                        }
                        return true;
                    }
                });
                fbPrefs.addPreference(fbLoginPref);
            }
            // With all groups added, the full root replaces prefs as the return value.
            prefs = root;
        }
        // Only the weather screen when that group was requested, otherwise the full hierarchy
        return prefs;
    }

    /**
     * Created only when the matching group exists; updateFacebookPref writes to fbLoginPref.
     */
    private Preference twitLoginPref;
    private Preference fbLoginPref;

    public enum FacebookState {
        NO_SESSION,
        CHECKING_PERMISSIONS,
        REQUESTING_PERMISSIONS,
        NO_PERMISSIONS,
        OK;
    }

    private FacebookState currentFacebookState = FacebookState.NO_SESSION;

    /**
     * Shows the Twitter authorization dialog. On completion it stores the token and secret
     * together, or removes both if either is missing, so this path never leaves one without the
     * other. Errors and cancellation do nothing.
     */
    private void askOAuth() {
        try {
            TwitterAuthDialog tad = new TwitterAuthDialog(this, new TwitterAuthDialog.DialogListener() {
                public void onComplete(Bundle values) {
                    Util.debug("OnComplete of twitter dialog.");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this);
                    try {
                        String token = values.getString("token");
                        String secret = values.getString("secret");
                        // For example, a bundle with a token but no secret removes both stored
                        // keys.
                        if (token != null && secret != null) {
                            preferences.edit().putString(TwitterService.SETTING_TOKEN, token).commit();
                            preferences.edit().putString(TwitterService.SETTING_SECRET, secret).commit();
                         } else {
                             preferences.edit().remove(TwitterService.SETTING_TOKEN).commit();
                             preferences.edit().remove(TwitterService.SETTING_SECRET).commit();
                         }
                    } catch (Exception e) {
                       Util.debug("Exception completing twitter oauth");
                       Log.e("SlideScreen", "Twitter oauth: " + e.getMessage());
                        Toast.makeText(PreferencesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                public void onError(TwitterAuthDialog.DialogError e) {
                }
                public void onCancel() {
                }           
            });
            tad.showWithSpinner();
        } catch (Exception e) {
           Util.debug("EXCEPTION OUTSIDE");
           Log.e("SlideScreen", e.getMessage());
            Toast.makeText(PreferencesActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the change with runOnUiThread so callers on any thread can use it; a null title or
     * summary leaves that part unchanged.
     */
    private void updateFacebookPref(final String title, final String summary) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Util.debug("SlideScreen", "Setting facebook pref info to " + title + ", " + summary);
                    if (title != null) {
                        fbLoginPref.setTitle(title);
                    }
                    if (summary != null) {
                        fbLoginPref.setSummary(summary);
                    }
                } catch (Exception e) {
                    Log.e("SlideScreen", e.getMessage(), e);
                }
            }
        });
    }
    
    private WeatherPreference weatherPref;
    
	/**
	 * Hides the status bar when show is false unless the always-visible setting is on, and shows
	 * it when show is true. If show is false and the setting is on, neither branch runs and the
	 * window flags stay as they are.
	 */
	public static void requestStatusBarChange(Window window, Context context, boolean show) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!show && !prefs.getBoolean(SETTING_STATUS_BAR_ALWAYS_VISIBLE, SETTING_STATUS_BAR_ALWAYS_VISIBLE_DEFAULT)) {
		    // Each branch adds one of the two flags and clears the other, so the window never
		    // carries both.
		    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else if (show) {
		    window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

    /**
     * Refreshes the weather summary when the location key or the dummy refresh key changes.
     * weatherPref is null until the hierarchy is built, and in that case the change is skipped.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(SETTING_WEATHER_LOCATIONNAME) || key.equals(SETTING_WEATHER_DUMMY_REFRESH_WEATHER)) {
            Util.debug("SlideScreen", "********* Received weather location name settings change");
            if (weatherPref != null) {
                // Reads the stored location instead of the changed key, so a refresh-key change
                // also shows the current location, with "New York, NY" as the fallback.
                final String newLoc = sharedPreferences.getString(SETTING_WEATHER_LOCATIONNAME, SETTING_WEATHER_LOCATIONNAME_DEFAULT);
                Util.debug("SlideScreen", "  Loc now " + newLoc);
                // The summary is set on the UI thread because the preference is part of the
                // displayed screen.
                runOnUiThread(new Runnable() {
                    public void run() {
                        weatherPref.setCustomSummary(newLoc);
                    }
                });
            }
        }
    }

    /**
     * Saves the session on success and clears the store on failure; both paths schedule a Facebook
     * group reload so the service picks up the new login state.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {
        Facebook mFb;

        public SampleAuthListener(Facebook fb) {
            mFb = fb;
        }
        public void onAuthSucceed() {
            Util.debug("Facebook login succeeded.");
            Toast.makeText(PreferencesActivity.this, "Facebook login succeeded!", Toast.LENGTH_LONG).show();
            updateFacebookPref("Logout", "Press to log out of Facebook.");
            SessionStore.save(mFb, PreferencesActivity.this);
            scheduleGroupReload(FacebookInfo.class);
        }

        public void onAuthFail(String error) {
            Util.debug("Facebook login Failed: " + error);
            Toast.makeText(PreferencesActivity.this, "Facebook login failed!", Toast.LENGTH_LONG).show();
            SessionStore.clear(PreferencesActivity.this);
            scheduleGroupReload(FacebookInfo.class);
        }         
    }

    /**
     * Only onLogoutFinish acts, by showing a toast and reloading the Facebook group; onLogoutBegin
     * only logs.
     */
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
            Util.debug("Facebook logout succeeded.");
        }
        
        public void onLogoutFinish() {
            Toast.makeText(PreferencesActivity.this, "You are now logged out of Facebook.", Toast.LENGTH_LONG).show();
            Util.debug("Facebook logout complete.");
            scheduleGroupReload(FacebookInfo.class);
	    }

    }

    /**
     * Implements both listener interfaces with empty bodies.
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        public void onAuthSucceed() {

        }

        public void onAuthFail(String error) {
        }

        public void onLogoutBegin() {
        }

        public void onLogoutFinish() {
        }
    }
    
    // Facebook stuff
    private class LogoutRequestListener extends BaseRequestListener {
        /**
         * Built when the listener is constructed inside the click handler on the UI thread, so
         * runnables posted to it run on that thread.
         */
        Handler handler = new Handler();
        /**
         * Fires SessionEvents.onLogoutFinish for the registered logout listeners, then resets the
         * entry to Login.
         */
        public void onComplete(String response) {
            Util.debug("Facebook logout complete.");
            // callback should be run in the original thread, 
            // not the background thread
            handler.post(new Runnable() {
                public void run() {
                    SessionEvents.onLogoutFinish();
                    updateFacebookPref("Login", "Press to log into Facebook.");
                }
            });
        }
    }

    /**
     * Turns the authorize dialog's outcomes into SessionEvents calls: success reports a login
     * success, and Facebook errors, dialog errors and cancellation all report a login error with a
     * message.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            // Cancellation goes through the same error path, so auth listeners treat it like a
            // failed login.
            SessionEvents.onLoginError("Action Canceled");
        }
    }
}
