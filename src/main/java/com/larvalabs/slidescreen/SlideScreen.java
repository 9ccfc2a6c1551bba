/*
 * Runs the home screen activity, which builds eight information groups and splits them over two
 * segments: SMS, Gmail, calls and calendar on top, and news, Facebook, stocks and Twitter below.
 * It fills the groups from the Database and keeps them current through GroupUpdateService, which
 * gets update requests and account tokens by intent and calls back through the listener set on the
 * bound service. A MainViewFlipper switches between the main information view and an app launcher
 * grid backed by a static LauncherModel, whose taps run a small state machine for launching apps
 * or assigning them to the shortcut bar. Broadcast receivers feed wifi, clock, battery and package
 * changes into the status bar and launcher; onCreate registers them and onDestroy releases them.
 * NonConfigState carries the shown items and the visible view across a configuration change, and a
 * build past Config.EXPIRY_DATE shows only an expired screen.
 */
package com.larvalabs.slidescreen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.googlelogin.GoogleLoginServiceHelper;
import com.larvalabs.slidescreen.accounts.AccountInfo;
import com.larvalabs.slidescreen.accounts.AccountListener;
import com.larvalabs.slidescreen.accounts.AccountUtils;
import com.larvalabs.slidescreen.data.weather.WeatherSet;
import com.larvalabs.slidescreen.groupview.GoogleReaderGroupView;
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
import com.larvalabs.slidescreen.item.ItemView;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.receiver.SignalStrengthReceiver;
import com.larvalabs.slidescreen.service.CalendarService;
import com.larvalabs.slidescreen.service.CallService;
import com.larvalabs.slidescreen.service.FacebookService;
import com.larvalabs.slidescreen.service.GmailService;
import com.larvalabs.slidescreen.service.SMSService;
import com.larvalabs.slidescreen.service.StockService;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.ui.GroupView;
import com.larvalabs.slidescreen.ui.MainView;
import com.larvalabs.slidescreen.ui.MainViewFlipper;
import com.larvalabs.slidescreen.ui.Segment;
import com.larvalabs.slidescreen.ui.SetupWizard;
import com.larvalabs.slidescreen.ui.ShortcutGallery;
import com.larvalabs.slidescreen.ui.StatusBar;
import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.IntentUtil;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the listener interfaces so the preference store, setup wizard, update service,
 * launcher model and account lookup can all call back into this one activity; the model and
 * service callbacks post their view work with runOnUiThread so they can be called from other
 * threads.
 */
public class SlideScreen extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, SetupWizard.SetupWizardListener, GroupUpdateServiceListener, LauncherModel.Listener, AccountListener {

    /**
     * Routes every grid item tap to doClick, so the current AppListState decides whether a tap
     * launches an app, picks one for the shortcut bar or cancels a placement.
     */
    private class ApplicationLauncher implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            doClick(parent, position);
        }
    }

    /**
     * Launcher grid modes: NONE launches apps on tap, PICK_APP (entered through startAppPickMode)
     * makes the next tap choose an app for the shortcut bar, and PICKING_SPOT (entered by
     * long-pressing an app) waits while the shortcut bar chooses a slot.
     */
    public enum AppListState {
        NONE,
        PICK_APP,
        PICKING_SPOT
    }

    private static final int MAX_RECENT_TASKS = 20;
    /**
     * Set once in onCreate by comparing the clock with Config.EXPIRY_DATE; when true, the expired
     * view replaces the wizard and the flipper as content.
     */
    private boolean expired;
    /**
     * True when the starting intent's first category is not HOME; in app mode Back and Menu fall
     * through to the default handling in dispatchKeyEvent.
     */
    private boolean appMode;
    /**
     * First child of mainViewFlipper, holding the main view and, in the free build, the ad frame
     * below it; isHome compares the flipper's current view against it.
     */
    private LinearLayout allView;
    /**
     * Broadcast action caught by ReloadRequestReceiver, which reloads every group and the filter
     * data when it arrives.
     */
    public static final String INTENT_ACTION_RELOAD = "com.larvalabs.slidescreen.RELOAD_TOP_ITEMS";

    private GroupView smsGroup;
    /**
     * All eight groups in creation order; lookups by InfoData class name stop at the first match,
     * and the restore step at the end of onCreate keys on each group's name, so names must stay
     * distinct.
     */
    private ArrayList<GroupView> groups = new ArrayList<GroupView>();
    private GroupView gmailGroup = null;


    private ItemView lastItemClicked;
    private SetupWizard setupWizard;

    private Segment topSegment;
    private Segment bottomSegment;
    private MainView mainView;

    private SharedPreferences preferences;

    private ClockTickReceiver clockReceiver;
    private WifiReceiver wifiReceiver;

    private View adView;

    private static final String DEFAULT_FAVORITES_PATH = "etc/favorites.xml";

    private MainViewFlipper mainViewFlipper;
    private ShortcutGallery shortcutBar;
    private GridView mGrid;
    private ReloadRequestReceiver reloadReceiver;
    private GoogleAnalyticsTracker analytics;
    private SignalStrengthReceiver phoneListener;
    private static final int LOGIN_ACTIVITY_RESULT_CODE = 12345;
    private static final int LOGIN_ACTIVITY_RESULT_CODE_FINANCE = 12346;
    private static final int LOGIN_ACTIVITY_INVALIDATE = 12347;
    private static final int LOGIN_ACTIVITY_RESULT_CODE_READER = 12348;

    /**
     * Launcher layout holding the shortcut gallery and the app grid; it becomes the flipper's
     * second child.
     */
    private LinearLayout homeView;

    /**
     * Registered in onCreate for package add, remove and change and for external application
     * availability, so the static launcher model and shortcut bar follow installs and removals.
     */
    private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();

    private Database database;
    /**
     * Most recent starting intent; onCreate only processes getIntent while this is still null, and
     * onNewIntent replaces it.
     */
    private Intent lastIntent;
    private boolean calendarExistsDefault = false;
    private boolean calendarExistsHero = false;
    // Set to true when an activity that might leave home is launched, so that when
    // the user returns home we can require a flip to home.
    private boolean mustFlipToHome = false;
    private ApplicationsStackLayout mApplicationsStack;
    private boolean mBlockAnimation;
    private boolean mRestoring;
    /**
     * Service object obtained in onServiceConnected; it is null before the bind completes and
     * after onDestroy or a lost connection, so each use checks it first.
     */
    private GroupUpdateService boundUpdateService;
    /**
     * Set by initializeAds; the lifecycle methods forward start, stop, pause, resume and destroy
     * to it only when it is non-null.
     */
    private MedialetsAds medialetsAds = null;
    private AppListState currentAppListState = AppListState.NONE;
    /**
     * Grid position of the app being placed during PICKING_SPOT, or -1 when no placement is in
     * progress.
     */
    private int pickingShortcutForPosition = -1;
    /**
     * Static so the loaded application list outlives a single activity instance; a recreated
     * activity finds the adapter already present and binds the launcher at once instead of waiting
     * for a load.
     */
    private static LauncherModel lModel = new LauncherModel();
    /**
     * Static, so it is true only during the first onCreate in the process; here it is only logged
     * before being cleared.
     */
    private static boolean firstTimeStartup = true;

    /**
     * In the free build, the frame the ad views are placed in; houseAdView is the pro-version ad
     * inflated into that frame.
     */
    private View medialetsAdView;
    private View houseAdView;

    /**
     * Asks GroupUpdateService to refresh one group, named by the fully qualified name of its
     * InfoData class, e.g. GmailInfo.class.getName(); startService creates the service if needed
     * and delivers the intent to it.
     */
    public static void requestUpdate(Context context, String groupClassName) {
        Intent updateServiceIntent = new Intent(context, GroupUpdateService.class);
        updateServiceIntent.setAction("com.larvalabs.slidescreen.UPDATE");
        updateServiceIntent.putExtra("groupClass", groupClassName);
        context.startService(updateServiceIntent);
    }

    /**
     * Asks the service to refresh all local groups with one intent that names no group; onResume
     * sends it each time the service is already bound.
     */
    public static void requestUpdateOfLocalGroups(Context context) {
        Intent updateServiceIntent = new Intent(context, GroupUpdateService.class);
        updateServiceIntent.setAction("com.larvalabs.slidescreen.UPDATE_ALL_LOCAL_GROUPS");
        context.startService(updateServiceIntent);
    }

    /**
     * Reads the per-group switch under the key PreferencesActivity derives from the InfoData
     * class; a missing key defaults to true, so a group counts as enabled until the user turns it
     * off.
     */
    private <T extends InfoData> boolean isGroupEnabled(Class<T> infoDataClass) {
        String serviceKey = PreferencesActivity.getServiceKey(infoDataClass);
        return preferences.getBoolean(serviceKey, true);
    }


    /**
     * Builds everything in a fixed order: preferences and analytics, the starting intent, database
     * and Style that the views need, receivers, the groups and their segments, the main and
     * launcher views, the content view, the launcher loaders, logins, the phone listener, and
     * finally any items retained across a configuration change.
     */
    @Override
    public void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);

        // Read first because isGroupEnabled and setOrientationModeBasedOnSettings, both called
        // below, use this field.
        preferences = PreferenceManager.getDefaultSharedPreferences(SlideScreen.this);

        analytics = GoogleAnalyticsTracker.getInstance();
        analytics.start(Config.getAnalyticsProfile(), this);
        analytics.trackPageView("Create");

        // A build counts as expired once the current time in milliseconds passes
        // Config.EXPIRY_DATE; the flag is checked again below to choose the content view.
        expired = System.currentTimeMillis() > Config.EXPIRY_DATE;
        if (expired) {
            analytics.trackPageView("Expired");
            Log.i("SlideScreen", "This build has expired, expiry date: " + new Date(Config.EXPIRY_DATE));
        }
        Util.debug("SlideScreen.Lifecycle", "SlideScreen onCreate");

        setOrientationModeBasedOnSettings();

        // Decide between home mode and app mode from the launching intent.
        if (lastIntent == null) {
            lastIntent = this.getIntent();
            handleStartingIntent(lastIntent);
        }

        // Non-null only when this instance replaces one destroyed by a configuration change; it
        // then supplies the shown items and the visible view, and the database loads below are
        // skipped.
        NonConfigState lastState = (NonConfigState) getLastNonConfigurationInstance();

        // Window features must be requested before any setContentView call, so this comes ahead of
        // all view building.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PreferencesActivity.requestStatusBarChange(getWindow(), this, false);

        // When the database reports a fresh initialization, the groups are not filled from it here
        // and wait for service updates instead.
        if (database == null) {
            database = Database.getDatabase(this);
            if (database.isDatabaseWasInitialized()) {
                Log.i("SlideScreen", "Database created by Homescreen reported it was just initialized, not loading groups from database (waiting for updates from service).");
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        // The display metrics go to Style.createStyle, whose scale factor later views such as the
        // expired screen use for padding.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // A call to createStyle must be done before views are created
        Style.createStyle(this, dm);

        Util.debug("Starting system listeners...");
        // One receiver instance is registered for three wifi actions and tells them apart in
        // onReceive; the single unregisterReceiver call in onDestroy removes all three
        // registrations.
        wifiReceiver = new WifiReceiver();
        this.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        this.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        this.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        clockReceiver = new ClockTickReceiver();
        // The per-minute time tick can only be received by a receiver registered in code, as here,
        // not through the manifest.
        this.registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        reloadReceiver = new ReloadRequestReceiver();
        this.registerReceiver(reloadReceiver, new IntentFilter(INTENT_ACTION_RELOAD));

        IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The battery broadcast is sticky, so registering also delivers the current battery state
        // to battReceiver without waiting for the next change.
        this.registerReceiver(battReceiver, battFilter);

        Util.debug("Create app launcher...");

        // Inflated early because the shortcut gallery inside it is looked up next and MainView
        // takes the whole layout later.
        homeView = (LinearLayout) getLayoutInflater().inflate(R.layout.home, null);

        shortcutBar = (ShortcutGallery) homeView.findViewById(R.id.shortcut_gallery);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SlideScreen.this);
        // Registered here so preference edits made while the activity exists reach
        // onSharedPreferenceChanged; onDestroy unregisters it.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Register receivers for new applications
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        registerReceiver(mApplicationsReceiver, filter);
        // A second filter is needed because the external-application actions carry no package data
        // and so would not match a filter that requires the package scheme.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        registerReceiver(mApplicationsReceiver, filter);

        Util.debug("Start creating info service...");

        // Each group is bound to the database and its InfoData class, takes its launch and
        // long-press intents from its service class, and reads its enabled state from preferences
        // before joining the groups list.
        smsGroup = new GroupView<SenderTimeandTextInfo>(SlideScreen.this, database, SenderTimeandTextInfo.class, "SMS Group", -2333388, -2333388, R.drawable.icon_sms, true, true, null, SMSService.getIntent());
        smsGroup.setLongPressIntents(SMSService.getLongPressIntent());
        smsGroup.setServiceEnabled(isGroupEnabled(SenderTimeandTextInfo.class));
        groups.add(smsGroup);

        gmailGroup = new GroupView<GmailInfo>(SlideScreen.this, database, GmailInfo.class, "Gmail Group", -21491, -21491, R.drawable.icon_email, true, true, null, GmailService.getIntents());
        gmailGroup.setLongPressIntents(GmailService.getLongPressIntent());
        gmailGroup.setServiceEnabled(isGroupEnabled(GmailInfo.class));
        groups.add(gmailGroup);

        GroupView phoneGroup = new GroupView<CallInfo>(SlideScreen.this, database, CallInfo.class, "Call Group", -4710817, -4710817, R.drawable.icon_phone, true, true, null, CallService.getIntent());
        phoneGroup.setLongPressIntents(CallService.getLongPressIntent());
        phoneGroup.setServiceEnabled(isGroupEnabled(CallInfo.class));
        groups.add(phoneGroup);

        GroupView calendarGroup = new GroupView<CalendarInfo>(SlideScreen.this, database, CalendarInfo.class, "Calendar Group", -8475392, -8475392, R.drawable.icon_calendar, true, true, "calendar_group", CalendarService.getIntents());
        calendarGroup.setLongPressIntents(CalendarService.getLongPressIntents());
        calendarGroup.setServiceEnabled(isGroupEnabled(CalendarInfo.class));
        groups.add(calendarGroup);

        // The top segment takes its four groups, and each group also gets a back reference through
        // setSegment so reloadGroupFromDatabase can reload the right segment later.
        topSegment = new Segment(this, true, this, phoneGroup, smsGroup, gmailGroup, calendarGroup);
        smsGroup.setSegment(topSegment);
        phoneGroup.setSegment(topSegment);
        calendarGroup.setSegment(topSegment);
        gmailGroup.setSegment(topSegment);
        // Only a fresh start with existing data loads items from the database here; after a
        // configuration change the retained items are restored at the end of onCreate instead.
        if (lastState == null && !database.isDatabaseWasInitialized()) {
            Log.i("SlideScreen", "Loading initial set of items for top segment.");
            loadTopItemsForSegment(topSegment, false);
        }

        // The news group uses its own GroupView subclass and a fixed intent to the reader website
        // in place of service intents.
        GroupView<GoogleReaderInfo> newsGroup = new GoogleReaderGroupView(SlideScreen.this, database, GoogleReaderInfo.class, "News Group", -16733795, -16733795, R.drawable.icon_news, false, false, new Intent(Intent.ACTION_VIEW, Uri.parse("http://reader.google.com")), "googlereader_group");
        newsGroup.setServiceEnabled(isGroupEnabled(GoogleReaderInfo.class));
        groups.add(newsGroup);

        GroupView socialGroup = new GroupView<TwitterInfo>(SlideScreen.this, database, TwitterInfo.class, "Twitter Group", -6222953, -6222953, R.drawable.icon_twitter, false, false, "twitter_group", TwitterService.getIntents());
        // The Twitter and Facebook groups get a second long-press intent that opens the service's
        // website.
        socialGroup.setLongPressIntents(TwitterService.getLongPressIntent(), new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.twitter.com")));
        socialGroup.setServiceEnabled(isGroupEnabled(TwitterInfo.class));
        groups.add(socialGroup);

        GroupView facebookGroup = new GroupView<FacebookInfo>(SlideScreen.this, database, FacebookInfo.class, "Facebook Group", -14062122, -14062122, R.drawable.icon_facebook, false, false, "facebook_group", FacebookService.getIntents());
        facebookGroup.setLongPressIntents(FacebookService.getLongPressIntent(), new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com")));
        facebookGroup.setServiceEnabled(isGroupEnabled(FacebookInfo.class));
        groups.add(facebookGroup);

        // The stock group gets an extra intent to the finance website after its service intent.
        GroupView<StockInfo> stockGroup = new GroupView<StockInfo>(SlideScreen.this, database, StockInfo.class, "Stock Group", -11648845, -11648845, R.drawable.icon_stocks, false, false, null, StockService.getIntent(), new Intent(Intent.ACTION_VIEW, Uri.parse("http://finance.google.com")));
        stockGroup.setOverwriteMode(true);
        stockGroup.setServiceEnabled(isGroupEnabled(StockInfo.class));
        groups.add(stockGroup);

        Util.debug("...end creating info service.");

        // The false flag marks this as the bottom segment, which Segment.isTop reports when items
        // are loaded.
        bottomSegment = new Segment(SlideScreen.this, false, this, newsGroup, facebookGroup, stockGroup, socialGroup);
        newsGroup.setSegment(bottomSegment);
        stockGroup.setSegment(bottomSegment);
        socialGroup.setSegment(bottomSegment);
        facebookGroup.setSegment(bottomSegment);
        if (lastState == null && !database.isDatabaseWasInitialized()) {
            Log.i("SlideScreen", "Loading initial set of items for bottom segment.");
            loadTopItemsForSegment(bottomSegment, false);
        }
        // MainView receives both segments, the launcher layout and the last stored weather, which
        // is null when none has been saved yet.
        mainView = new MainView(SlideScreen.this, topSegment, bottomSegment, homeView, this, getWeatherSetFromDatabase());


        allView = new LinearLayout(this);
        allView.setOrientation(LinearLayout.VERTICAL);

        // Weight 1 lets the main view take all the height left over after the ad frame, which has
        // weight 0.
        allView.addView(mainView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        allView.setFocusable(false);
        mainView.setFocusable(false);

        // now add pro ad
        FrameLayout frame = new FrameLayout(this);
        if (Config.FREE_VERSION) {
            adView = getLayoutInflater().inflate(R.layout.larva_ad, null);
            // Tapping the pro ad logs the event and opens the store listing through
            // showProVersioninCatalog.
            adView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    analytics.trackPageView("ShowProInMarket");
                    showProVersioninCatalog();
                }
            });
            adView.setFocusable(false);
            // The ad network shows its ads in the frame, and the pro ad is its house ad.
            medialetsAdView = frame;
            houseAdView = adView;
            frame.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
            allView.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
        }

        // Child order matters: index 0 is the main view and index 1 the launcher, and showNext
        // toggles between the two.
        mainViewFlipper = new MainViewFlipper(this);
        mainViewFlipper.addView(allView);
        mainViewFlipper.addView(homeView);

        // If the previous instance was showing the launcher, flip now so a rotation keeps the same
        // view on screen.
        if (lastState != null && !lastState.showingMainView) {
            flipMainVsLauncherView();
        }

        // Expired builds never show the wizard or the flipper; otherwise a first run shows the
        // wizard, and setupWizardDone installs the flipper once it finishes.
        if (!expired) {
            if (!preferences.getBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, false)) {
                checkAndShowWizardIfNecessary();
            } else {
                setContentView(mainViewFlipper);
            }
        } else {
            setContentView(makeExpiredView());

        }


        // When the static model already holds an adapter, the launcher views are bound now;
        // otherwise onApplicationsDoneLoading binds them once loading finishes.
        if (!mRestoring) {
            startLoaders();
            if (lModel.getApplicationsAdapter() != null) {
                Util.debug("HomeLoaders", "*** Apps already loaded, binding launcher views.");
                setUpAppLauncherViews();
            }
        }

        // Points the shared model's callbacks, such as onApplicationsDoneLoading, at this
        // instance.
        lModel.setListener(this);

        Util.debug("First time startup: " + firstTimeStartup);


        Util.debug("Attempting Login...");
        // With account support, all account names go to the service and finance and reader tokens
        // are requested asynchronously, arriving in accountAuthenticated; without it the older
        // login helper returns its result to onActivityResult under LOGIN_ACTIVITY_RESULT_CODE.
        if (AccountUtils.hasAccountSupport()) {
            String[] googleAccounts = AccountUtils.getGoogleAccounts(this);
            sendGoogleAccounts(googleAccounts);
            AccountUtils.getGoogleAccount(this, this, "com.google", this, "finance");
            AccountUtils.getGoogleAccount(this, this, "com.google", this, "reader");
        } else {
            GoogleLoginServiceHelper.getCredentials(this, LOGIN_ACTIVITY_RESULT_CODE, null, false, null, false);
        }

        // The signal listener writes to the status bar, so it can only be created after mainView
        // exists; onDestroy stops it by listening with LISTEN_NONE.
        phoneListener = SignalStrengthReceiver.getInstance(mainView.getStatusBar(), this);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, phoneListener.getListenConstant());
        Util.debug("...end creating system listeners.");

        Util.debug("Queueing updates for service");
        int index = 0;
        // Restores retained items by group name and rechecks each restored group's unread state;
        // groups with no entry in the map keep what they were built with.
        for (GroupView group : groups) {
            if (lastState != null && lastState.groupToInfoDataMap.get(group.getName()) != null) {
                ArrayList<? extends InfoData> infoItems = lastState.groupToInfoDataMap.get(group.getName());
                group.addViewsFromInfoItems(infoItems, false);
                group.checkUnreads();
            }
            index++;
        }

        firstTimeStartup = false;
    }

    /**
     * Keeps the ads object so the lifecycle methods reach it, then initializes it half a second
     * later on the UI thread with the ad frame and the house ad view. Both views are set up in
     * onCreate only for the free build.
     */
    public void initializeAds(MedialetsAds medialetsAds) {
        this.medialetsAds = medialetsAds;
        this.medialetsAdView.postDelayed(new Runnable() {
            public void run() {
                SlideScreen.this.medialetsAds.initialize(medialetsAdView, houseAdView, SlideScreen.this);
            }
        }, 500L);
    }

    /**
     * Holds what survives a configuration change: whether the main view was showing and, per group
     * name, the InfoData behind each item view, so the new instance can rebuild its items without
     * a database read.
     */
    public class NonConfigState {
        public boolean showingMainView;
        public HashMap<String, ArrayList<? extends InfoData>> groupToInfoDataMap = new HashMap<String, ArrayList<? extends InfoData>>();

        public NonConfigState(boolean showingMainView) {
            this.showingMainView = showingMainView;
        }

        /**
         * Copies the data of every item in display order; a group with no items maps to an empty
         * list, which onCreate still applies.
         */
        public void addGroupInfoItems(ArrayList<GroupView> groups) {
            for (GroupView group : groups) {
                ArrayList<InfoData> dataItems = new ArrayList<InfoData>();
                for (int i = 0; i < group.getItems().size(); i++) {
                    ItemView item = (ItemView) group.getItems().get(i);
                    dataItems.add(item.getData());
                }
                groupToInfoDataMap.put(group.getName(), dataItems);
            }
        }
    }


    /**
     * Starts the shared model's application load with this activity as the listener that hears
     * when it is done.
     */
    private void startLoaders() {
        lModel.loadApplications(true, this, false);
        mRestoring = false;
    }

    /**
     * Called by the model when loading ends, which may be off the UI thread, so the view binding
     * is posted with runOnUiThread.
     */
    public void onApplicationsDoneLoading() {
        runOnUiThread(new Runnable() {
            public void run() {
                setUpAppLauncherViews();
            }
        });
    }

    /**
     * Order matters: bindApplications assigns mGrid, which bindButtons then uses to attach the
     * click listeners.
     */
    private void setUpAppLauncherViews() {
        Util.debug("HomeLoaders", "*** Applications done loading, binding to sbar: " + shortcutBar + ", lModel: " + lModel);
        shortcutBar.init(this, lModel.getApplicationsAdapter(), this);
        bindApplications();
        bindButtons();
    }


    /**
     * The orientationSensorEnabled preference, default false, chooses between sensor-driven
     * rotation and a fixed orientation; onSharedPreferenceChanged calls this again when the
     * setting changes.
     */
    private void setOrientationModeBasedOnSettings() {
        if (preferences.getBoolean("orientationSensorEnabled", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }


    /**
     * Builds a store search URI for the pro package name and opens it with an ACTION_VIEW intent.
     */
    public void showProVersioninCatalog() {
        String packageName = "com.larvalabs.slidescreenpro";
        String url = "market://search?q=pname:" + packageName;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * The setupWizard null check keeps onResume from inflating a second wizard while one is
     * already showing.
     */
    private void checkAndShowWizardIfNecessary() {
        if (!preferences.getBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, false) && setupWizard == null) {
            setupWizard = (SetupWizard) getLayoutInflater().inflate(R.layout.wizard, null);
            setupWizard.setWizardMode();
            doShowWizard();
        }
    }

    /**
     * Runs after the wizard has been given its mode; the wizard becomes the whole content view
     * until setupWizardDone restores the flipper.
     */
    private void doShowWizard() {
        setupWizard.init();
        setupWizard.setListener(this);
        setContentView(setupWizard);
    }

    /**
     * Reuses the wizard layout in help mode; finishing it goes through setupWizardDone just like
     * the first-run wizard.
     */
    public void showHelp() {
        setupWizard = (SetupWizard) getLayoutInflater().inflate(R.layout.wizard, null);
        setupWizard.setHelpMode();
        doShowWizard();
    }

    /**
     * Restores the flipper, stores the shown flag so later starts skip the wizard, and clears
     * setupWizard so isShowingSetupWizard returns false.
     */
    public void setupWizardDone() {
        setContentView(mainViewFlipper);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PreferencesActivity.SETTING_WIZARD_SHOWN, true).commit();
        setupWizard = null;
        Util.debug("SlideScreen", "Setup wizard complete, storing preference so we don't show it again.");
    }

    public boolean isShowingSetupWizard() {
        return setupWizard != null;
    }

    /**
     * Fetches the top items for the segment's groups in one database query, sorts them into
     * per-class lists for enabled groups only, and hands each list to its group. For example, with
     * SMS enabled and Gmail disabled, GmailInfo rows are dropped because their class has no list,
     * and if no SenderTimeandTextInfo row came back, the SMS group schedules an update and still
     * receives its empty list.
     */
    public void loadTopItemsForSegment(Segment segment, boolean grow) {
        List<InfoData> items = database.getDataForTypes(10, segment.getAllGroups());

        HashMap<Class, ArrayList> groupToInfoMap = new HashMap<Class, ArrayList>();
        // first create a mapping for all classes
        for (Iterator iterator = segment.getAllGroups().iterator(); iterator.hasNext();) {
            GroupView group = (GroupView) iterator.next();
            if (group.isServiceEnabled()) {
                groupToInfoMap.put(group.getType(), new ArrayList<InfoData>());
            }
        }

        Util.debug("Got list of top priority items of size "+items.size()+" for "+(segment.isTop()? "top segment." : "bottom segment"));
        // now all items need to be sorted to their lists
        for (int i=0; i<items.size(); i++) {
            InfoData data = items.get(i);
            Util.debug("  "+data.priority+": "+data.id);
            // Keys are exact classes matched with getClass(), so an item whose runtime class
            // differs from every group's type is skipped.
            if (groupToInfoMap.containsKey(data.getClass())) {
                groupToInfoMap.get(data.getClass()).add(data);
            }
        }

        // now tell the groups to add the data
        for (Iterator iterator = segment.getAllGroups().iterator(); iterator.hasNext();) {
            GroupView group = (GroupView) iterator.next();
            if (group.isServiceEnabled()) {
                ArrayList infoItems = groupToInfoMap.get(group.getType());
                if (infoItems.isEmpty()) {
                    // An enabled group with none of the top items asks for an update, and shows
                    // its empty item meanwhile.
                    group.scheduleUpdate(1, false);
                }
                group.addViewsFromInfoItems(infoItems, grow);
            }
        }

    }


    /**
     * Only the orientation and status bar keys are handled here; group enable switches are read
     * again when groups reload.
     */
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (key.equals("orientationSensorEnabled")) {
            Util.debug("SlideScreen", "Sensor settings changed.");
            setOrientationModeBasedOnSettings();
        } else if (key.equals(PreferencesActivity.SETTING_STATUS_BAR_ALWAYS_VISIBLE)) {
            // The home screen is full screen unless the status bar is always visible.
            PreferencesActivity.requestStatusBarChange(getWindow(), this, !isHome() || preferences.getBoolean(key, false));
        }
    }

    /**
     * Creates a test row of the GmailInfo type in the database, then reloads the bottom segment
     * with grow set.
     */
    public void addTestItem() {
        database.makeTestItem(GmailInfo.class.getName());
        loadTopItemsForSegment(bottomSegment, true);
    }

    public void setLastItemClicked(ItemView itemView) {
        this.lastItemClicked = itemView;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps the delivered intent and re-evaluates home versus app mode for the running
        // instance.
        lastIntent = intent;
        handleStartingIntent(intent);

        super.onNewIntent(intent);

    }

    /**
     * Only the first category is examined: HOME means home mode, and any other category means app
     * mode. Arriving as home while the launcher is showing sets mustFlipToHome, so onResume
     * returns to the main view. An intent with no categories, or any other exception, is logged
     * and leaves appMode unchanged.
     */
    private void handleStartingIntent(Intent intent) {
        try {
            Iterator<String> categories = intent.getCategories().iterator();
            String intentCat = categories.next();
            appMode = !intentCat.equals(Intent.CATEGORY_HOME);
            Util.debug("SlideScreen", "Settings app modes based on intent: " + intentCat);
            if (!appMode && !isHome()) {
                mustFlipToHome = true;
            }
        } catch (Exception e) {
            Log.e("SlideScreen", e.getMessage(), e);
        }

    }

    /**
     * The main view counts as current when the flipper shows allView; before the flipper exists,
     * as early in onCreate, the activity counts as home.
     */
    private boolean isHome() {
        return mainViewFlipper != null ? mainViewFlipper.getCurrentView() == allView : true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Util.debug("SlideScreen.Lifecycle", "SlideScreen onStart");
        if (medialetsAds != null) {
            medialetsAds.start(SlideScreen.this);
        }

        analytics.trackPageView("Home");

        Util.debug("Checking for service that just launched intent and want to be updated");
        // A group flagged as having launched an outside intent gets one refresh on return, and its
        // flag is cleared so the next onStart does not repeat the request.
        for (GroupView group : groups) {
            if (group.isJustLaunchedIntent()) {
                Util.debug(group.getName() + " returning from intent and wants update, starting.");
                group.setJustLaunchedIntent(false);
                SlideScreen.requestUpdate(SlideScreen.this, group.getType().getName());
            }
        }

        Util.debug("Binding to update service");
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then sets
        // boundUpdateService and registers this activity as its listener.
        bindService(new Intent(this, GroupUpdateService.class), mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onStop() {
        Util.debug("SlideScreen.Lifecycle", "SlideScreen onStop");
        super.onStop();
        Util.debug("onStop()");
        if (medialetsAds != null) {
            medialetsAds.stop();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Records which view is showing and the data of each group's items; the next instance
        // reads it back through getLastNonConfigurationInstance in onCreate.
        NonConfigState state = new NonConfigState(isHome());
        state.addGroupInfoItems(this.groups);
        return state;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Util.debug("SlideScreen.Lifecycle", "SlideScreen onDestroy");


        Util.debug("Destroying home screen.");

        unbindService(mConnection);
        // Clearing the reference after unbinding keeps later code from calling into the service
        // through a stale object.
        boundUpdateService = null;

        if (medialetsAds != null) {
            medialetsAds.destroy();
        }

        for (GroupView group : groups) {
            group.destroy();
        }

        // The unregistrations run inside one try block, so an exception is logged rather than
        // ending onDestroy, and the calls after the failing one are skipped.
        try {
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(clockReceiver);
            unregisterReceiver(reloadReceiver);
            unregisterReceiver(battReceiver);
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

            unregisterReceiver(mApplicationsReceiver);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.e("SlideScreen", e.getMessage(), e);
        }

    }

    @Override
    public boolean onSearchRequested() {
        // With globalSearch true, the system-wide search opens rather than an app-specific one;
        // returning true marks the request as handled.
        startSearch(null, false, null, true);
        return true;
    }

    /**
     * Called for a class name: weather refreshes the status bar from the stored weather set. Any
     * other name rereads the enabled setting of the first matching group, then reloads that
     * group's whole segment and the filter data on the UI thread. A name that matches no group
     * does nothing.
     */
    public void reloadGroupFromDatabase(String groupClass) {
        if (!groupClass.equals(WeatherInfo.class.getName())) {
            for (final GroupView infoGroup : this.groups) {
                if (infoGroup.getType().getName().equals(groupClass)) {
                    infoGroup.setServiceEnabled(isGroupEnabled(infoGroup.getType()));
                    Util.debug("Found group to update when requested from Service: " + infoGroup.getName() + " enabled: " + infoGroup.isServiceEnabled());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            SlideScreen.this.loadTopItemsForSegment(infoGroup.getSegment(), true);
                            mainView.reloadFilterData();
                        }
                    });
                    break;
                }
            }
        } else {
            Util.debug("SlideScreen", "Weather update of StatusBar triggered by GroupUpdateService, refreshing StatusBar from database.");
            this.mainView.getStatusBar().setInfoFromWeatherSet(getWeatherSetFromDatabase());
        }
    }

    @Override
    public void reloadAllGroupsFromDatabase() {
        for (GroupView group : groups) {
            group.setServiceEnabled(isGroupEnabled(group.getType()));
        }
        runOnUiThread(new Runnable() {
            public void run() {
                SlideScreen.this.loadTopItemsForSegment(topSegment, true);
                SlideScreen.this.loadTopItemsForSegment(bottomSegment, true);
            }
        });
    }

    /**
     * Finds the group whose InfoData class name equals groupClass and posts the loading flag
     * change to the UI thread; a name with no match is ignored.
     */
    public void setGroupLoadingIndicator(String groupClass, final boolean loading) {
        for (final GroupView infoGroup : this.groups) {
            if (infoGroup.getType().getName().equals(groupClass)) {
                Util.debug("Setting loading status for group: " + infoGroup.getName());
                runOnUiThread(new Runnable() {
                    public void run() {
                        infoGroup.setLoading(loading);
                    }
                });
                break;
            }
        }
    }

    /**
     * Weather is stored under one fixed id; the result is null when nothing has been saved yet.
     */
    private WeatherSet getWeatherSetFromDatabase() {
        WeatherInfo weatherInfo = this.database.getData("com.larvalabs.weatherdata", WeatherInfo.class);
        return weatherInfo != null ? weatherInfo.weatherSet : null;
    }

    public Database getDatabase() {
        return database;
    }

    @Override
    protected void onResume() {
        Util.debug("SlideScreen.Lifecycle", "SlideScreen onResume");
        super.onResume();
        // Returns to the main view when mustFlipToHome was set, either by a launch from the
        // launcher view or by a home intent; the flag is cleared either way.
        if (mustFlipToHome && !isHome()) {
            Util.debug("Flipping to home screen.");
            flipMainVsLauncherView();
        }
        mustFlipToHome = false;


        // The bind started in onStart completes asynchronously, so on a first start this block
        // usually does not run; it mainly serves a return to an instance whose service is already
        // connected.
        if (boundUpdateService != null) {
            Util.debug("SlideScreen", "Setting service listener.");
            // if this is a configuration change and we already got all updates, the listeners could still be set to loading
            for (GroupView group : groups) {
                group.setLoading(false);
            }
            // Registers this activity as listener again because onPause cleared it.
            boundUpdateService.setListener(this);

            // Asks for fresh local data, then shows what the database already holds for the bottom
            // segment and the weather in the meantime.
            requestUpdateOfLocalGroups(this);
            loadTopItemsForSegment(bottomSegment, true);
            reloadGroupFromDatabase(WeatherInfo.class.getName());
        }

        checkAndShowWizardIfNecessary();

        if (medialetsAds != null) {
            medialetsAds.resume(this);
        }


    }

    @Override
    protected void onPause() {
        Util.debug("SlideScreen.Lifecycle", "SlideScreen onPause");
        // Clears the service listener so callbacks do not reach the activity while it is paused;
        // onResume or onServiceConnected set it again.
        if (boundUpdateService != null) {
            Util.debug("SlideScreen", "Clearing service listener.");
            boundUpdateService.setListener(null);
        }

        if (medialetsAds != null) {
            medialetsAds.pause();
        }



        super.onPause();  // Always call the superclass
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled; key-ups and, outside the wizard, all keys in app mode
        // fall through to the default dispatch. Back first steps the wizard back a page when past
        // the first. In home mode Back never leaves the activity: on the launcher it cancels an
        // active shortcut mode, or flips to the main view when none was active, and on the main
        // view it is just consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (isShowingSetupWizard() && setupWizard.getIndex() > 0) {
                    setupWizard.prev();
                    return true;
                }

                if (!appMode) {
                    if (!isHome() && !cancelShortcutModes()) {
                        flipMainVsLauncherView();
                    }
                    return true;
                }

            } else if (event.getKeyCode()==KeyEvent.KEYCODE_MENU) {
                // Menu on the main view in home mode opens the launcher once mGrid has been bound,
                // and shows a toast before that; on the launcher view or in app mode it falls
                // through so the options menu appears.
                if (isShowingSetupWizard()) {
                    // consume event if we are showing wizard
                    return true;
                }
                if (isHome() && !appMode) {
                    if (mGrid != null) {
                        flipMainVsLauncherView();
                    } else {
                        Toast.makeText(this, "Please wait, applications list loading.", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Item ids are the MENU_ constants, which onOptionsItemSelected switches on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_APP_SETTINGS, 0, "Home Settings").setIcon(android.R.drawable.ic_menu_manage).setAlphabeticShortcut('s');
        menu.add(Menu.NONE, MENU_PHONE_SETTINGS, 0, "Phone Settings").setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('p');
        menu.add(Menu.NONE, MENU_HELP, 0, "Help").setIcon(android.R.drawable.ic_menu_help).setAlphabeticShortcut('h');
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_APP_SETTINGS:
                Intent settings = new Intent(this, PreferencesActivity.class);
                startActivity(settings);
                break;

            case MENU_PHONE_SETTINGS:
                // Opens the system settings screen through IntentUtil.launchIntent with the
                // launcher category added.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                IntentUtil.launchIntent(this, intent);
                break;

            case MENU_HELP:
                showHelp();
                break;
            default:
                // nothing
                break;
        }

        // Returns true for every id, including ids that match no case.
        return true;
    }

    private static final int MENU_APP_SETTINGS = 1;
    private static final int MENU_PHONE_SETTINGS = 2;
    private static final int MENU_HELP = 3;

    /**
     * showNext moves to the other of the flipper's two children. Arriving on the main view cancels
     * any shortcut mode and requests false for the status bar, and arriving on the launcher
     * requests true, matching the rule in onSharedPreferenceChanged.
     */
    private void flipMainVsLauncherView() {
        mainViewFlipper.showNext();
        if (isHome()) {
            cancelShortcutModes();
            PreferencesActivity.requestStatusBarChange(getWindow(), this, false);
        } else {
            PreferencesActivity.requestStatusBarChange(getWindow(), this, true);
        }
    }


    public AppListState getCurrentAppListState() {
        return currentAppListState;
    }

    /**
     * Starts the grid wiggle to show that the next tap picks an app; cancelShortcutModes stops the
     * animation.
     */
    public void startAppPickMode() {
        this.currentAppListState = AppListState.PICK_APP;
        Util.startWiggleAnimation(mGrid, Constants.WIGGLE_AMOUNT);
    }

    /**
     * Returns true if any mode was cancelled, either in the grid state or as a pick mode in the
     * shortcut bar. PICKING_SPOT undoes the fade on the picked position and enables the grid
     * again; otherwise any running grid animations stop. Either way the state returns to NONE and
     * the position to -1.
     */
    public boolean cancelShortcutModes() {
        Util.debug("SlideScreen", "Cancelling shortcut selection modes.");
        boolean modeCancelled = false;
        if (this.currentAppListState != AppListState.NONE) {
            modeCancelled = true;
        }
        if (currentAppListState == AppListState.PICKING_SPOT) {
            Util.fadeListItems(mGrid, pickingShortcutForPosition, false);
            shortcutBar.cancelPickMode();
            mGrid.setEnabled(true);
        } else if (mGrid != null) {
            Util.cancelAllChildrenAnimation(mGrid);
        }
        pickingShortcutForPosition = -1;
        this.currentAppListState = AppListState.NONE;
        return shortcutBar.cancelPickMode() || modeCancelled;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the app in its own task; a missing activity or a permission
     * refusal shows a toast instead of crashing the launcher.
     */
    public void startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Error: Application not found.", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, "Error: Application not found.", Toast.LENGTH_SHORT).show();
            Log.e("SlideScreen", "Launcher does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                    "or use the exported attribute for this activity.", e);
        }
    }

    /**
     * mGrid is looked up once from the launcher layout, then given the shared model's adapter and
     * set to the first item; it stays null until the applications have loaded, which
     * dispatchKeyEvent checks.
     */
    private void bindApplications() {
        if (mGrid == null) {
            mGrid = (GridView) homeView.findViewById(R.id.all_apps);
            Util.debug("mGrid: " + mGrid);
        }
        mGrid.setAdapter(lModel.getApplicationsAdapter());
        int initialPage = 0;

        mGrid.setSelection(initialPage);
    }

    private void bindButtons() {
        mGrid.setOnItemClickListener(new ApplicationLauncher());
        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return doLongApplicationClick(parent, position);
            }
        });
    }

    /**
     * In PICK_APP a long press acts as a tap. Otherwise it starts placing the pressed app: the
     * shortcut bar picks a slot for it, the grid fades and is disabled until cancelShortcutModes
     * enables it again. Returning true consumes the long press so no ordinary click follows it.
     */
    private boolean doLongApplicationClick(AdapterView<?> parent, int position) {
        if (this.currentAppListState == AppListState.PICK_APP) {
            // just trigger the click for this app
            doClick(parent, position);
        } else {
            shortcutBar.startPickSpotForApplication(lModel.getApplicationsAdapter().getItem(position));
            currentAppListState = AppListState.PICKING_SPOT;
            pickingShortcutForPosition = position;
            Util.fadeListItems(mGrid, position, true);
            mGrid.setEnabled(false);
        }
        Util.buzz(this);
        return true;
    }

    /**
     * In NONE a tap launches the item's intent through startActivitySafely; in PICK_APP the tapped
     * app goes to the shortcut bar and all modes end; in PICKING_SPOT a tap only undoes the fade
     * and ends the mode.
     */
    public void doClick(AdapterView parent, int position) {
        if (this.currentAppListState == AppListState.NONE) {
            ApplicationInfo app = (ApplicationInfo) parent.getItemAtPosition(position);
            startActivitySafely(app.intent);
        } else if (this.currentAppListState == AppListState.PICK_APP) {
            // add the selected app to the shortcut bar
            ApplicationInfo applicationInfo = lModel.getApplicationsAdapter().getItem(position);
            Util.debug("SlideScreen", "Picked app for shortcut spot: "+applicationInfo.intent.getComponent().getClassName());
            shortcutBar.pickedApp(applicationInfo);
            cancelShortcutModes();
        } else if (this.currentAppListState == AppListState.PICKING_SPOT) {
            Util.fadeListItems(mGrid, pickingShortcutForPosition, false);
            cancelShortcutModes();
            pickingShortcutForPosition = -1;
        }
    }

    /**
     * Maps wifi broadcasts onto the status bar: a state change marks wifi connected only after
     * checkEnabled confirms a BSSID, an RSSI change updates the strength, and a network change
     * needs both the enabled state and a BSSID.
     */
    public class WifiReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            StatusBar statusbar = mainView.getStatusBar();
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                Util.debug("Wifi State changed Intent received");
                int state = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    Util.debug("Wifi now connected");
                    checkEnabled(statusbar);
                } else {
                    Util.debug("Wifi now disconnected (disabled)");
                    statusbar.setWifiConnected(false);
                }
            } else if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                Util.debug("Wifi sig strength changed Intent received");
                int signal = intent.getExtras().getInt(WifiManager.EXTRA_NEW_RSSI);
                Util.debug("Signal now " + signal);
                // calculateSignalLevel spreads the RSSI over 5 levels, 0 to 4, so a strong signal
                // shows 4 and a very weak one 0.
                statusbar.setWifiSignalStrength(WifiManager.calculateSignalLevel(signal, 5));
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wm.getConnectionInfo();
                Util.debug("Wifi network state change.");
                if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED && connectionInfo != null && connectionInfo.getBSSID() != null) {
                    checkEnabled(statusbar);
                } else {
                    Util.debug("Wifi now disconnected (network state change)");
                    statusbar.setWifiConnected(false);
                }
            }
        }

        /**
         * Marks wifi connected, then reads the live connection: with a BSSID the bar shows the
         * current strength, and without one it is marked disconnected again, as when wifi is
         * enabled but not joined to a network.
         */
        private void checkEnabled(StatusBar statusbar) {
            statusbar.setWifiConnected(true);

            // Also get the current connection info as it may have changed
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wm.getConnectionInfo();
            if (connectionInfo != null && connectionInfo.getBSSID() != null) {
                statusbar.setWifiSignalStrength(WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 5));
            } else {
                Util.debug("Wifi now disconnected (no connection info)");
                statusbar.setWifiConnected(false);
            }
        }
    }

    private class ApplicationsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String packageName;
            boolean replacing;
            String[] packages;
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)) {

                // if they add, remove or modify a package, update the shortcuts.
                packageName = intent.getData().getSchemeSpecificPart();
                // EXTRA_REPLACING is true when a package is being upgraded, so the removal and the
                // re-add arrive as a pair.
                replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                Log.d("HomeLoaders", "application intent received: " + action + ", replacing=" + replacing);
                Log.d("HomeLoaders", "  --> " + intent.getData());

                if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                    Log.d("HomeLoaders", "  --> sync package " + packageName);
                    lModel.syncPackage(SlideScreen.this, packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    if (!replacing) {
                        Log.d("HomeLoaders", "  --> remove package");
                        lModel.removePackage(SlideScreen.this, packageName);
                    }
                    // else, we are replacing the package, so a PACKAGE_ADDED will be sent
                    // later, we will update the package at this time
                } else {
                    if (!replacing) {
                        Log.d("HomeLoaders", "  --> add package");
                        lModel.addPackage(SlideScreen.this, packageName);
                    } else {
                        Log.d("HomeLoaders", "  --> update package " + packageName);
                        lModel.updatePackage(SlideScreen.this, packageName);
                    }
                }
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                // A missing or empty list returns before the shortcut bar is reloaded.
                if (packages == null || packages.length == 0) {
                    return;
                }

                Util.debug("External apps now available:");
                for (String pkg : packages) {
                    Util.debug("  Adding: " + pkg);
                    lModel.addPackage(SlideScreen.this, pkg);
                }
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                if (packages == null || packages.length == 0) {
                    return;
                }

                Util.debug("External apps unavailable:");
                for (String pkg : packages) {
                    Util.debug("  Removing: " + pkg);
                    lModel.removePackage(SlideScreen.this, pkg);
                }
            }
            // Every other path ends by reloading the shortcut bar so shortcuts follow apps that
            // were added, removed or changed.
            shortcutBar.loadShortcuts();
        }
    }

    public class ReloadRequestReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (INTENT_ACTION_RELOAD.equals(intent.getAction())) {
                Util.debug("SlideScreen", "Received data reload intent, reloading groups and filter view.");
                SlideScreen.this.reloadAllGroupsFromDatabase();
                SlideScreen.this.mainView.reloadFilterData();
            }
        }
    }


    /**
     * Updates the status bar time on each minute tick; the filter registered in onCreate lists
     * only TIME_TICK, though the time and timezone change actions are accepted here as well.
     */
    public class ClockTickReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK) || intent.getAction().equals(Intent.ACTION_TIME_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                Util.debug("Time tick received!");
                StatusBar statusBar = mainView.getStatusBar();
                statusBar.updateTime();

            }
        }


    }

    /**
     * Passes the raw level extra to the status bar without dividing by scale, e.g. level 45 with
     * scale 100 gives 45; a missing extra gives -1. Overheating is checked before status, only the
     * charging, discharging, not-charging and full statuses change the charging flag, and the
     * message built here is only logged.
     */
    BroadcastReceiver battReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            StringBuilder sb = new StringBuilder();
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int status = intent.getIntExtra("status", -1);
            int health = intent.getIntExtra("health", -1);

            Util.debug("Battery level is " + level + ", scale is " + scale);
            mainView.getStatusBar().setBatteryLevel(level);

            sb.append("The battery ");

            if (BatteryManager.BATTERY_HEALTH_OVERHEAT == health) {
                sb.append(" is overheating!");
            } else {
                switch (status) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        sb.append(" is missing.");
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        mainView.getStatusBar().setBatteryCharging(true);
                        sb.append(" is charging.");
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        mainView.getStatusBar().setBatteryCharging(false);
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        mainView.getStatusBar().setBatteryCharging(false);
                        sb.append(" is full.");
                        break;
                    default:
                        sb.append(" is ?");
                        break;
                }
            }
            sb.append(' ');
            Util.debug("Battery receiver message: " + sb.toString());

        }
    };


    /**
     * The general and finance login codes forward the account and token to the service, with null
     * or finance as the service name, then request a Gmail update. The invalidate code asks for a
     * new finance token, whose result comes back under the finance code. Other codes go to the
     * superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            // A cancelled login screen returns no data: there is no account or token to send.
            return;
        }
        if (requestCode == LOGIN_ACTIVITY_RESULT_CODE || requestCode == LOGIN_ACTIVITY_RESULT_CODE_FINANCE) {

            Util.debug("LOGIN RESULT");
            String serviceName = data.getStringExtra("callerExtras");
            String token = data.getStringExtra("authtoken");
            String email = data.getStringExtra("authAccount");
            String service = "Not Found";

            if (requestCode == SlideScreen.LOGIN_ACTIVITY_RESULT_CODE) {
                service = null;
            } else if (requestCode == SlideScreen.LOGIN_ACTIVITY_RESULT_CODE_FINANCE) {
                service = "finance";
            }

            Util.debug("Service name: '" + service + "'");
            Util.debug("Caller extras: '" + serviceName + "'");
            Util.debug("Auth token received: " + (token != null));
            Util.debug("Auth Account: '" + email + "'");

            sendGoogleAccount(email, token, service);

            requestUpdate(SlideScreen.this, gmailGroup.getType().getName());

        } else if (requestCode == LOGIN_ACTIVITY_INVALIDATE) {
            String token = data.getStringExtra("GoogleLoginService");
            Util.debug("Invalidated token for service: " + token);
            Util.debug("Requesting new token");
            GoogleLoginServiceHelper.getCredentials(this, LOGIN_ACTIVITY_RESULT_CODE_FINANCE, null, true, "finance", false);
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    // Googles account settings

    private void sendGoogleAccounts(String[] accounts) {
        // All account names travel in one array extra under the GOOGLE_ACCOUNTS action.
        Intent updateServiceIntent = new Intent(this, GroupUpdateService.class);
        updateServiceIntent.setAction("com.larvalabs.slidescreen.GOOGLE_ACCOUNTS");
        updateServiceIntent.putExtra("googleAccount", accounts);
        startService(updateServiceIntent);
    }

    /**
     * Sends one account with its token and service name under the GOOGLE_LOGIN action; the service
     * name is null for the general login.
     */
    private void sendGoogleAccount(String name, String token, String serviceName) {
        Intent updateServiceIntent = new Intent(this, GroupUpdateService.class);
        updateServiceIntent.setAction("com.larvalabs.slidescreen.GOOGLE_LOGIN");
        updateServiceIntent.putExtra("googleAccount", name);
        updateServiceIntent.putExtra("token", token);
        updateServiceIntent.putExtra("googleServiceName", serviceName);
        startService(updateServiceIntent);
    }


    /**
     * Callback for the asynchronous token lookups started in onCreate; a null result is only
     * logged.
     */
    public void accountAuthenticated(AccountInfo accountInfo) {
        if (accountInfo == null) {
            Util.debug("[*] Account not authenticated.");
        } else {
            Util.debug("[*] Account authenticated: " + accountInfo.getName() + ", " + accountInfo.getService());
            sendGoogleAccount(accountInfo.getName(), accountInfo.getToken(), accountInfo.getService());
        }
    }

    /**
     * Launching from the launcher view sets mustFlipToHome, so onResume shows the main view when
     * the user comes back.
     */
    public void launchActivity(final Intent intent) {
        Util.debug("Launching activity.");
        if (!isHome()) {
            Util.debug(" - Setting must-flip-to-home.");
            mustFlipToHome = true;
        }
        startActivity(intent);
    }

    /**
     * Sends queued analytics events; any failure is logged and ignored.
     */
    @Override
    public void dispatchAnalytics() {
        try {
            GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
            analytics.dispatch();
        } catch (Exception e) {
            Log.e("SlideScreen.Service", e.getMessage(), e);
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its IBinder can be cast
            // to the local binder to get the service object directly.
            boundUpdateService = ((GroupUpdateService.LocalBinder) service).getService();
            boundUpdateService.setListener(SlideScreen.this);
            Util.debug("Service was bound successfully.");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly lost.
            Util.debug("Unbinding service");
            // Clears the listener before dropping the reference so the service stops calling this
            // activity.
            boundUpdateService.setListener(null);
            boundUpdateService = null;
        }
    };


    /**
     * Builds the expired screen in code: a title strip over a tiled background, followed by a
     * message whose web, email and map addresses are clickable.
     */
    private ViewGroup makeExpiredView() {
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);

        LinearLayout top = new LinearLayout(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.background);
                d.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                d.setTileModeY(Shader.TileMode.REPEAT);
                d.setBounds(0, 0, this.getWidth(), this.getHeight());
                d.draw(canvas);

                super.onDraw(canvas);
            }
        };
        // LinearLayout skips onDraw unless this flag is cleared, so without it the tiled
        // background would never be painted.
        top.setWillNotDraw(false);

        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setTypeface(Style.getStyle().boldfont.getTypeface());
        title.setTextSize(30);
        // Padding scales with the style's factor, e.g. 10 times 1.5 gives 15 pixels.
        int paddingSize = (int) (10 * Style.getStyle().scaleFactor);
        title.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        title.setTextColor(Color.WHITE);
        title.setText("Version Expired!");
        top.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        parent.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView textview = new TextView(this);
        int padding = (int) (10 * Style.getStyle().scaleFactor);
        textview.setPadding(padding, padding, padding, padding);
        textview.setBackgroundColor(Color.BLACK);
        textview.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        textview.setText("Please go to the beta group to get the latest version, or visit the market if the beta period has expired.\n\nThanks!");
        textview.setTextColor(Color.WHITE);
        textview.setTypeface(Style.getStyle().font.getTypeface());
        if (Style.getStyle().isHighDPI()) {
            textview.setTextSize(30);
        } else {
            textview.setTextSize(30);
        }
        textview.setGravity(Gravity.RIGHT);
        // Grey body text with white links replaces the white color set earlier, so the links stand
        // out.
        textview.setTextColor(Color.argb(255, 170, 170, 170));
        textview.setLinkTextColor(Color.WHITE);
        parent.addView(textview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return parent;
    }


}
