/*
 * Keeps each data group's stored content current from a long-lived Android service. onCreate
 * builds one DataService per group, keyed by type name, and two background HandlerThreads, one for
 * local sources and one for remote sources, so a slow network fetch never delays a local refresh.
 * Update requests come from onStart intents, preference changes and content-provider observers.
 * Each request becomes a Message on the matching UpdateHandler, which fetches on its own thread
 * and posts the database writes to the shared Database writer handler before telling the bound
 * listener. A bound activity supplies that listener through LocalBinder and setListener; while it
 * is absent, observer changes are deferred until an UPDATE_ALL_LOCAL_GROUPS start.
 */
package com.larvalabs.slidescreen;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.googlelogin.GoogleLoginServiceBlockingHelper;
import com.google.android.googlelogin.GoogleLoginServiceNotFoundException;
import com.larvalabs.slidescreen.accounts.AccountUtils;
import com.larvalabs.slidescreen.exception.NeedRescheduleException;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.preference.PreferencesActivity;
import com.larvalabs.slidescreen.service.CalendarService;
import com.larvalabs.slidescreen.service.CallService;
import com.larvalabs.slidescreen.service.DataService;
import com.larvalabs.slidescreen.service.FacebookService;
import com.larvalabs.slidescreen.service.GmailService;
import com.larvalabs.slidescreen.service.GoogleReaderService;
import com.larvalabs.slidescreen.service.SMSService;
import com.larvalabs.slidescreen.service.StockService;
import com.larvalabs.slidescreen.service.TwitterService;
import com.larvalabs.slidescreen.service.WeatherService;
import com.larvalabs.slidescreen.util.Config;
import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Service that runs continuously to update the various data groups shown on the Homesceen.
 *
 * Each group has an associated DataService that handles fetching the data.
 *
 */
public class GroupUpdateService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tag for the partial wake lock created in onCreate. The same lock is shared by onStart, both
     * update threads and the database writer runnables.
     */
    public static final String LOCK_NAME_LOCAL = "com.larvalabs.Homescreen.Local";

    /**
     * Wake locks are reference counted by default, so each acquire in this class is paired with a
     * release in a finally block. Otherwise the CPU would stay awake after the work ends.
     */
    private PowerManager.WakeLock wakeLock;


    // The database for holding scraped data.
    private Database database;
    /**
     * Keys are DataService.getType().getName(). The same strings travel as Message objects and are
     * looked up from the "groupClass" intent extra and from preference key prefixes. A later
     * service with the same type name would replace the earlier entry.
     */
    private HashMap<String,DataService> dataToServiceMap = new HashMap<String,DataService>();

    // The service has two update handlers, one for updating local data and one for remote.
    private UpdateHandler updateHandlerLocal;
    /**
     * Runs updates for services whose isLocalService() is false, on a thread separate from
     * updateHandlerLocal.
     */
    private UpdateHandler updateHandlerRemote;
    /**
     * A single binder instance is returned to every client in onBind.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Null whenever no activity is attached. Callers check for null and either skip the
     * notification, broadcast instead, or defer the group into localGroupsNeedingUpdate.
     */
    private GroupUpdateServiceListener listener;
    /**
     * Holds every observer registered in addObserver so that unregisterAllObservers can remove
     * them on destroy.
     */
    private ArrayList<ContentObserver> contentObservers = new ArrayList<ContentObserver>();
    /**
     * Kept as a field because the voicemail callback needs its type name to notify the listener.
     */
    private CallService callService;
    /**
     * Kept so that onDestroy can pass the same listener with LISTEN_NONE to stop its callbacks.
     */
    private PhoneStateListener phoneStateListener;
    private GmailService gmailService;
    private GoogleReaderService googleReaderService;
    /**
     * Names of groups for which addObserver has already run. A name is recorded even when the
     * service has no URI to observe, so registration is never attempted twice.
     */
    private HashSet<String> observedServices = new HashSet<String>();
    /**
     * Handed to the listener in setListener, but only when it is non-null.
     */
    private MedialetsAds ads;

    // The group that is currently updating from a remote source, the group refreshing will show a loading
    // indicator. It is held so the loading indicator can be set up again after returning to the Activity.
    private String remoteGroupInProgress;

    // Holder for groups that couldn't be updated consistently when our listener wasn't present.
    HashSet<String> localGroupsNeedingUpdate = new HashSet<String>();

    /**
     * Only logs. Setup needs a usable Context, which a Service gets after construction, so the
     * work is done in onCreate.
     */
    public GroupUpdateService() {
        Util.debug("SlideScreen.Lifecycle", "GroupUpdateService constructor");
    }

    /**
     * The order of steps matters here. The wake lock and database must exist before the handlers.
     * Both handlers must exist before addToServiceMap, because addObserver picks one of them. The
     * map must be filled before startServicesIfEnabled walks it.
     */
    public void onCreate() {
        super.onCreate();
        if (Config.FREE_VERSION) {
        }
        Util.debug("SlideScreen.Lifecycle", "GroupUpdateSerivce onCreate");
        // A partial wake lock keeps the CPU running while the screen is off, so updates can finish
        // in the background.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_LOCAL);
        // Create the database for storing collected information.
        database = Database.getDatabase(this);
        // A handler for updating local data that runs on it's own thread.
        HandlerThread updateThreadLocal = new HandlerThread("Update Service Thread: Local");
        // The thread must be started before getLooper is called; for a thread that is not alive,
        // getLooper returns null.
        updateThreadLocal.start();
        updateHandlerLocal = new UpdateHandler(updateThreadLocal.getLooper());
        // This is called after getLooper, which waits until the thread has set up its looper, and
        // by then getThreadId is valid. Background priority keeps updates from competing with the
        // UI thread.
        android.os.Process.setThreadPriority(updateThreadLocal.getThreadId(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // A handler for updating the remote data that runs on a different thread than the local update handler.
        HandlerThread updateThreadRemote = new HandlerThread("Update Service Thread: Remote");
        updateThreadRemote.start();
        updateHandlerRemote = new UpdateHandler(updateThreadRemote.getLooper());
        android.os.Process.setThreadPriority(updateThreadRemote.getThreadId(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The calendar, call, Gmail and SMS services use the top-groups frequency and get a
        // content observer (true). The reader, stock, Twitter and Facebook services use the
        // bottom-groups frequency, and weather uses its own; none of these four bottom groups, nor
        // weather, are observed.
        CalendarService calendarService = new CalendarService(database, this, Constants.UPDATE_FREQ_TOPGROUPS_DEFAULT);
        addToServiceMap(calendarService, true);
        callService = new CallService(database, this, Constants.UPDATE_FREQ_TOPGROUPS_DEFAULT);
        addToServiceMap(callService, true);
        // The telephony callback arrives on the main thread. The write is posted to the database
        // writer handler, so it is serialized with other writes, and the listener is told only
        // after the flag is stored.
        phoneStateListener = new PhoneStateListener() {
            public void onMessageWaitingIndicatorChanged(final boolean hasVoicemail) {
                Util.debug("SlideScreen.Service", "HAS VOICEMAIL: " + hasVoicemail);
                try {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            database.setVoicemail(hasVoicemail);
                            notifyListener(callService.getType().getName());
                        }
                    };
                    // Posting can fail while the writer is unavailable. The exception is logged so
                    // that the telephony callback does not throw.
                    Database.getWriterHandler().post(runnable);
                } catch (Exception e) {
                    Log.e("SlideScreen","Had a problem when setting the voicemail flag: "+e.getMessage(),e);
                }
            }

        };
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Registers only for message-waiting (voicemail) indicator changes.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR);
        gmailService = new GmailService(database, this, Constants.UPDATE_FREQ_TOPGROUPS_DEFAULT);
        addToServiceMap(gmailService, true);
        googleReaderService = new GoogleReaderService(database, this, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT);
        addToServiceMap(googleReaderService, false);
        SMSService smsService = new SMSService(database, this, Constants.UPDATE_FREQ_TOPGROUPS_DEFAULT);
        addToServiceMap(smsService, true);
        // A fixed list of tickers handed to StockService at construction.
        ArrayList<String> tickers = new ArrayList<String>();
        tickers.add("GOOG");
        tickers.add("AAPL");
        tickers.add("MSFT");
        tickers.add("SDS");
        tickers.add("RIMM");
        tickers.add("NOK");
        tickers.add("MOT");
        tickers.add("ORCL");
        tickers.add("FORD");
        tickers.add("GE");
        tickers.add(".GSPC");
        tickers.add(".DJI");
        StockService stockService = new StockService(database, this, tickers, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT);
        addToServiceMap(stockService, false);
        TwitterService twitterService = new TwitterService(database, this, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT);
        addToServiceMap(twitterService, false);
        FacebookService facebookService = new FacebookService(database, this, Constants.UPDATE_FREQ_BOTTOMGROUPS_DEFAULT);
        addToServiceMap(facebookService, false);
        WeatherService weatherService = new WeatherService(database, this, Constants.UPDATE_FREQ_WEATHER_DEFAULT);
        addToServiceMap(weatherService, false);
        // Setup a local reference to the preferences used by this application, and register the listener.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The service itself is the listener, and onDestroy unregisters it. Changes are routed
        // through onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Runs only after every service has been added to dataToServiceMap, because it iterates
        // that map.
        startServicesIfEnabled(preferences);

        new CleanupScheduler(this);
    }

    /**
     * Only ever enables services. A missing key counts as true, so on first run every service is
     * enabled. A stored false leaves the service in whatever state its constructor set.
     */
    private void startServicesIfEnabled(SharedPreferences preferences) {
        Util.debug("GUS", "Start Services if Enabled...");
        for (DataService service : dataToServiceMap.values()) {
            String key = PreferencesActivity.getServiceKey(service.getType());
            if (preferences.getBoolean(key, true)) {
                service.setEnabled(true);
            }
        }
    }

    /**
     * Registers listeners with the content provider for push updates of data changes for use by the specified
     * data service, as well as linking the service in a map for retrieval by data type later.
     */
    private void addToServiceMap(DataService group, boolean addObserver) {
        // When addObserver is true, the group also gets push notifications from its content
        // provider; otherwise it updates only through scheduled requests.
        dataToServiceMap.put(group.getType().getName(), group);
        if (addObserver) {
            addObserver(group);
        }
    }

    /**
     * A ContentObserver built with a Handler has onChange delivered on that handler's thread.
     * Local groups are therefore observed on the local update thread, and remote groups on the
     * remote one. Passing true to registerContentObserver also reports changes to descendant URIs.
     */
    private void addObserver(DataService group) {
        String groupName = group.getType().getName();
        if (!observedServices.contains(groupName)) {
            observedServices.add(groupName);
            Uri contentProviderUri = group.getContentProviderUriToObserve();
            if (contentProviderUri != null) {
                ContentResolver contentResolver = getContentResolver();
                GroupContentObserver observer;
                if (group.isLocalService()) {
                    observer = new GroupContentObserver(group, this, updateHandlerLocal);
                } else {
                    observer = new GroupContentObserver(group, this, updateHandlerRemote);
                }
                contentObservers.add(observer);
                contentResolver.registerContentObserver(contentProviderUri, true, observer);
                Util.debug("SlideScreen.Service", "Registered listener for "+contentProviderUri.toString());
            }
        } else {
            Util.debug("SlideScreen.Service", "Listener already registered: "+groupName);
        }
    }

    /**
     * Clears both the list and the set of names, so addObserver could register the same groups
     * again afterwards.
     */
    private void unregisterAllObservers() {
        for (ContentObserver observer : contentObservers) {
            // Unregister each listener and delete from list.
            ContentResolver contentResolver = getContentResolver();
            contentResolver.unregisterContentObserver(observer);
        }
        contentObservers.clear();
        observedServices.clear();
    }


    /**
     * With no listener attached, a RELOAD_TOP_ITEMS broadcast is sent instead, so a reload request
     * still goes out. notifyListener has no such fallback.
     */
    private void notifyListenerForAll() {
        if (listener != null) {
            Util.debug("SlideScreen.Service", "Listener being told to reload all groups.");
            listener.reloadAllGroupsFromDatabase();
        } else {
            Util.debug("SlideScreen.Service", "Listener is null, broadcasting update intent.");
            Intent reloadIntent = new Intent("com.larvalabs.slidescreen.RELOAD_TOP_ITEMS");
            sendBroadcast(reloadIntent);
        }
    }

    /**
     *
     * If our listener (the activity) is active, tell it to re-render the group.
     * @param group
     */
    private void notifyListener(String group) {
        // Runs on whatever thread calls it, such as the writer handler or an update thread, so the
        // listener's callback runs on that thread too.
        if (listener != null) {
            Util.debug("SlideScreen.Service", "Listener being told to reload group "+group);
            listener.reloadGroupFromDatabase(group);
        } else {
            Util.debug("SlideScreen.Service", "Listener is null, not notifying of update for group: "+group);
        }
    }

    /**
     * Called by the system every time the service is explicitly started (e.g. from the BroadcastReceiver).
     * Informed as to which group needs an update via the intent.
     */
    public void onStart(Intent intent, int startId) {
        // Dispatches on the intent action. The wake lock covers only this dispatch; each queued
        // update acquires the lock again when it actually runs.
        Util.debug("SlideScreen.Lifecycle", "GroupUpdateSerivce onStart");
        if (intent != null) {
            try {
                // Acquired inside the try so that the finally block releases it even when an
                // extras lookup throws.
                wakeLock.acquire();
                String action = intent.getAction();
                if ("com.larvalabs.slidescreen.GOOGLE_ACCOUNTS".equals(action)) {
                    // Set the Google accounts, but don't acquire tokens for services yet.
                    String[] accounts = intent.getExtras().getStringArray("googleAccount");
                    database.setGoogleAccounts(accounts);
                } else if ("com.larvalabs.slidescreen.GOOGLE_LOGIN".equals(action)) {
                    String serviceName = intent.getExtras().getString("googleServiceName");
                    final String googleAccount = intent.getExtras().getString("googleAccount");
                    // When true, the "token" extra is stored under serviceName. It is cleared only
                    // when the background thread below fetches the tokens itself.
                    boolean getAuth = true;
                    if (serviceName == null) {
                        if (googleAccount != null) {
                            Util.debug("SlideScreen.Service", "Setting general Google account to "+googleAccount);
                            database.setGoogleAccount(googleAccount);
                            // Without account support, tokens are fetched with the blocking helper
                            // on a new thread, because those calls block. The thread tries
                            // "reader" and then "finance". A null token or a failed lookup for one
                            // service is logged or skipped, and the loop moves on to the next.
                            if (!AccountUtils.hasAccountSupport()) {
                                getAuth = false;
                                new Thread(new Runnable() {
                                    public void run() {
                                        String[] services = new String[] { "reader", "finance" };
                                        for (int i=0; i < services.length; i++) {
                                            try {
                                                Util.debug("ABOUT TO GET AUTH TOKEN from blocking helper for '"+googleAccount+"' and service '"+services[i]+"'...");
                                                String token = GoogleLoginServiceBlockingHelper.getAuthToken(GroupUpdateService.this, googleAccount, services[i]);
                                                Util.debug("GOT AUTH TOKEN: "+(token != null));
                                                if (token == null) {
                                                    continue;
                                                }
                                                database.setGoogleToken(services[i], token);
                                            } catch (GoogleLoginServiceBlockingHelper.AuthenticationException e) {
                                                Util.debug("Couldn't authenticate for reader on 1.x.");
                                            } catch (GoogleLoginServiceNotFoundException e) {
                                                Util.debug("Couldn't find 'reader' service on 1.x.");
                                            }
                                        }
                                    }
                                }).start();
                            }
                       } else {
                            Util.debug("SlideScreen.Service", "Not setting general Google account, it was null.");
                        }
                    }
                    // Runs in every GOOGLE_LOGIN case except the one that starts the background
                    // token thread.
                    if (getAuth) {
                        String token = intent.getExtras().getString("token");
                        Util.debug("SlideScreen.Service", "Update Service received Google login account "+googleAccount+" for service name "+serviceName);
                        database.setGoogleToken(serviceName, token);
                    }
                } else if ("com.larvalabs.slidescreen.DATABASE_RESET".equals(action)) {
                    // The reset is followed by reloadAllGroups(true). The listener re-renders each
                    // now-empty group first, and then every group gets a fresh update scheduled.
                    database.resetDatabase(this);
                    reloadAllGroups(true);
                } else if ("com.larvalabs.slidescreen.UPDATE_ALL_LOCAL_GROUPS".equals(action)) {
                    Util.debug("SlideScreen.Service", "Scheduling updates for local services that had suppressed updates:");
                    // The set holds each suppressed group only once, so each is scheduled only
                    // once. It is emptied after all of them have been scheduled.
                    // The observers add to the set on the update threads.
                    synchronized (localGroupsNeedingUpdate) {
                        for (String groupName : localGroupsNeedingUpdate) {
                            scheduleUpdateForGroup(groupName);
                            Util.debug("SlideScreen.Service", "  "+groupName+" scheduled.");
                        }
                        localGroupsNeedingUpdate.clear();
                    }
                } else {
                    // Any other action needs extras. A non-null "cleanUp" extra triggers trimming;
                    // otherwise "groupClass" names the single group to update. An unknown name is
                    // only logged in scheduleUpdateForGroup.
                    if (intent.getExtras().getString("cleanUp") != null) {
                        doDatabaseCleanup();
                    } else {
                        // Normal update
                        String groupName = intent.getExtras().getString("groupClass");
                        Util.debug("SlideScreen.Service", "Running update for group: " + groupName);
                        scheduleUpdateForGroup(groupName);
                    }
                }
            } finally {
                wakeLock.release();
            }
        } else {
            Util.debug("SlideScreen.Service", "onStart intent was null, skipping onStart.");
        }
        // Called on every path, including when the intent is null.
        super.onStart(intent, startId);
    }

    /**
     * The cleanup is posted to the database writer handler, so it is serialized with the update
     * writes. Each type is trimmed to its service's getMaxItems().
     */
    private void doDatabaseCleanup() {
        Util.debug("Running DB clean-up on database writer handler.");
        Runnable cleanupTask = new Runnable() {
            public void run() {
                SystemStatus.setStatus("CleanUp_Runtime", new Date().toString());
                Collection<DataService> dataServices = dataToServiceMap.values();
                for (DataService service : dataServices) {
                    database.cleanUp(service.getType(), service.getMaxItems());
                }
            }
        };
        Database.getWriterHandler().post(cleanupTask);
    }

    /**
     * With notifyActivityPreUpdate true, the listener reloads each group from the database before
     * that group's update is queued.
     */
    private void reloadAllGroups(boolean notifyActivityPreUpdate) {
        for (DataService dataService : dataToServiceMap.values()) {
            String className = dataService.getType().getName();
            if (notifyActivityPreUpdate) {
                notifyListener(className);
            }
            scheduleUpdateForGroup(className);
        }
    }

    /**
     * The message's what is the group name's hashCode, which lets updates be coalesced. For
     * example, two onStart requests for the same group that arrive before the handler runs produce
     * only one update. Messages sent by GroupContentObserver use what 0, so this check does not
     * see them.
     */
    private void scheduleUpdateForGroup(String dataTypeClassName) {
        Util.debug("GUS", "Doing the actual scheduling for "+dataTypeClassName);
        Util.debug("SlideScreen.Service", "Update Service received update request for " + dataTypeClassName);
        DataService service = dataToServiceMap.get(dataTypeClassName);
        if (service != null) {
            UpdateHandler handler;
            if (service.isLocalService()) {
                handler = updateHandlerLocal;
            } else {
                handler = updateHandlerRemote;
            }
            Message msg = Message.obtain(handler, dataTypeClassName.hashCode(), 0, 0, dataTypeClassName);
            // hasMessages only sees messages still in the queue. An update that is already running
            // does not block a new one from being queued.
            if (handler.hasMessages(dataTypeClassName.hashCode())) {
                Util.debug("SlideScreen.Service", "GroupUpdateService Already have update pending for group " + dataTypeClassName + ", not scheduling new one.");
            } else {
                Util.debug("SlideScreen.Service", "GroupUpdateService Scheduling update for group " + dataTypeClassName + ".");
                handler.sendMessage(msg);
            }
        } else {
            Log.e("SlideScreen.Service", "Couldn't find service class for data type: "+dataTypeClassName);
        }
    }

    /**
     * Allows local services to reuse the database.
     */
    public Database getDatabase() {
        // The same instance is created in onCreate and used by every DataService and the writer
        // runnables.
        return database;
    }

    public IBinder onBind(Intent intent) {
        Util.debug("SlideScreen.Lifecycle", "GroupUpdateService onBind");
        // The same binder is returned on every bind.
        return binder;
    }

    /**
     * Lets an in-process client get this service instance directly and call methods such as
     * setListener and getPreferences.
     */
    public class LocalBinder extends Binder {
        public GroupUpdateService getService() {
            return GroupUpdateService.this;
        }
    }


    /**
     * Called by the system when the service needs to be destroyed.  Does clean-up.
     */
    public void onDestroy() {
        Util.debug("SlideScreen.Service", "Update Service destroyed.");
        Util.debug("SlideScreen.Lifecycle", "GroupUpdateService onDestroy");
        // Kill our update threads.
        updateHandlerLocal.getLooper().quit();
        updateHandlerRemote.getLooper().quit();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // LISTEN_NONE stops voicemail callbacks for the listener registered in onCreate.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Remove our prefs listener
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        // Removes every content observer so that none of them post to the handlers whose loopers
        // were just quit.
        unregisterAllObservers();
        super.onDestroy();
    }


    /**
     * Used when the activity using the service is started, stopped, or destroyed.
     * @param listener The state of the listener that was set.
     */
    public void setListener(GroupUpdateServiceListener listener) {
        // A remote update that is still running loads its indicator back onto a newly attached
        // listener, since the indicator calls made while no listener was attached were skipped.
        this.listener = listener;
        if (remoteGroupInProgress != null) {
            if (listener != null) {
                listener.setGroupLoadingIndicator(remoteGroupInProgress, true);
            }
        }
        if (listener != null && ads != null) {
            listener.initializeAds(ads);
        }
    }

    /**
     * Works in two modes. With a null key, each service's screen is appended to rootScreen and
     * rootScreen is returned. With a key, the first service whose getPreferencesGroupKey matches
     * has its own screen returned. If nothing matches, rootScreen comes back unchanged.
     */
    public PreferenceScreen getPreferences(PreferenceScreen rootScreen, PreferenceManager manager, Context context, String forGroupKey) {
        if (forGroupKey != null) {
            Util.debug("SlideScreen.Service", "Getting preferences for group "+forGroupKey);
        }
        for (DataService dataService : dataToServiceMap.values()) {
            if (forGroupKey == null) {
                Util.debug("SlideScreen.Service", "Preferences adding "+dataService.getPreferencesGroupName());
                PreferenceScreen servicePrefs = dataService.getPreferences(manager, context);
                if (servicePrefs != null) {
                    rootScreen.addPreference(servicePrefs);
                }
            } else {
                if (forGroupKey.equals(dataService.getPreferencesGroupKey())) {
                    Util.debug("SlideScreen.Service", "Found requested preference screen.");
                    return dataService.getPreferences(manager, context);
                }
            }
        }
        return rootScreen;
    }

    /**
     * When a preferences change is detected we check to first see if the change was the refresh frequency
     * for an update.  If so, we reschedule all the updates for that group.  Anything else schedules an
     * update for that group.
     *
     * Keys without a group prefix may be the boolean for whether a data service is enabled.  In that case
     * the data service is enabled or disabled and the listener is told to reload all groups.
     *
     * @param sharedPreferences The preferences.
     * @param key The preference that changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The group name is the part of the key before the first underscore. index > 0 excludes
        // keys with no underscore and keys that start with one. For example, a key "Foo_x" yields
        // the group "Foo". Only the service's own update-frequency key reschedules its alarms;
        // every other prefixed key queues an update.
        int index = key.indexOf("_");
        if (index > 0) {
            String groupName = key.substring(0, index);
            Util.debug("SlideScreen.Service", "Key changed: "+key);
            if (groupName != null) {
                Util.debug("SlideScreen.Service", "Group name is "+groupName);
                DataService service = dataToServiceMap.get(groupName);
                if (service != null && key.equals(service.getUpdateFrequencyPreferenceKey())) {
                    Util.debug("SlideScreen.Service", "Saw an update frequency preference change, rescheduling alarms for group "+groupName);
                    service.rescheduleUpdateAlarms();
                } else {
                    Util.debug("SlideScreen.Service", "Normal preference change detected, rescheduling alarms for group "+groupName);
                    scheduleUpdateForGroup(groupName);
                }
            }
        } else {
           // Keys without a group prefix are looked up with getServiceType to see whether they are
           // service enable switches.
           String type = PreferencesActivity.getServiceType(key);
            if (type != null) {
                DataService service = dataToServiceMap.get(type);
                // The default of true matches startServicesIfEnabled, so a key that has been
                // removed reads as enabled.
                boolean enabled = sharedPreferences.getBoolean(key, true);
                Util.debug("GUS", "Setting service enabled to "+enabled+" for service: "+type);
                service.setEnabled(enabled);
                // Enabling or disabling a service changes the whole set of groups shown, so every
                // group is reloaded, with a broadcast when no listener is attached.
                notifyListenerForAll();
            } else {
                Util.debug("SlideScreen.Service", "Unable to parse group name from changed setting, ignoring.");
            }
        }
    }


    /**
     * A simple handler for processing incoming update requests.
     */
    private class UpdateHandler extends Handler {
        /**
         * Each instance is bound to one of the two HandlerThread loopers created in onCreate.
         */
        private UpdateHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the handler's own thread. The steps are: look up the service and turn on its
         * loading indicator, fetch with runUpdate, then push pending mark-read items to the
         * service. The database writes are posted to the writer handler. The finally block turns
         * the indicator off, which happens before the posted writes run.
         */
        public void handleMessage(Message msg) {
            // Wrap entire thing in wake lock.
            DataService service = null;
            try {
                // This holds the shared lock for the whole fetch, which can take a long time.
                wakeLock.acquire();
                final String group = (String) msg.obj;
                Util.debug("SlideScreen.Service", "Updating group: "+group+" on thread "+Thread.currentThread().getName());
                service = dataToServiceMap.get(group);
                service.isFirstUpdateRun();
                if (listener != null) {
                    listener.setGroupLoadingIndicator(service.getType().getName(), true);
                }
                if (!service.isLocalService()) {
                    // Recorded so that setListener can restore the loading indicator if an
                    // activity attaches mid-update.
                    remoteGroupInProgress = group;
                }
                if (service == null) {
                    Util.debug("SlideScreen.Service", "Warning, group is null, not updating!");
                    return;
                }
                try {
                    // Note that these update calls can take a long time; they run in this handler's thread.
                    final long currTime = System.currentTimeMillis();
                    if (listener != null) {
                        listener.dispatchAnalytics();
                    }
                    final List lastUpdateItems = service.runUpdate();
                    // If any data needs to be marked read on the service, do it now
                   Util.debug("SlideScreen.Service", "Getting items that need to be marked read on service.");
                   // At most MAX_ITEMS_TO_LOAD_FROM_DB items are pushed per update.
                   final List<InfoData> toMarkReadOnService = database.getDataForTypeToMarkReadOnService(service.getType(), Constants.MAX_ITEMS_TO_LOAD_FROM_DB);
                   Util.debug("SlideScreen.Service", "Found "+toMarkReadOnService.size());
                   boolean success = service.markReadOnService(toMarkReadOnService);
                   // Rows are marked complete only when the service reports success. On failure
                   // they stay pending and are sent again on the next update.
                   if (success) {
                       Util.debug("SlideScreen.Service", "Mark as read successful, marking complete in database.");
                       for (InfoData infoData : toMarkReadOnService) {
                           database.markReadOnServiceSuccessful(infoData);
                       }
                   }

                    // A null result means the fetch produced no usable data. Nothing is written,
                    // and the last runtime is not advanced.
                    if (lastUpdateItems != null) {
                        // Only perform the database updates if the data went well.
                        final DataService updaterFinal = service;
                        // This runs later on the writer thread, after handleMessage has already
                        // released its hold. It therefore acquires the wake lock itself so the
                        // device stays awake until the write and the notification finish.
                        Runnable doWritesRunnable = new Runnable() {
                            public void run() {
                                try {
                                    wakeLock.acquire();
                                    updaterFinal.runDatabaseUpdate(lastUpdateItems);
                                    database.setLastRuntimeForType(updaterFinal.getType(), currTime);
                                    notifyListener(group);
                                } finally {
                                    wakeLock.release();
                                }
                            }
                        };
                        // Posting keeps every database write on one writer thread, serialized with
                        // cleanup and voicemail writes.
                        Database.getWriterHandler().post(doWritesRunnable);
                    } else {
                        Log.i("SlideScreen.Service", "Skipping database update of data type "+service.getType().getName());
                    }
                } catch (NeedRescheduleException e) {
                    Log.w("SlideScreen", e.getMessage());
                    // Removing any queued message with the same what leaves only the delayed
                    // retry, so the group is not updated early.
                    if (hasMessages(msg.what)) {
                        Util.debug("SlideScreen.Service", "Removing previously scheduled group udpate.");
                        removeMessages(msg.what);
                    }
                    Message message = obtainMessage();
                    // The copy is needed because the looper recycles msg once handleMessage
                    // returns, so msg itself cannot be sent again.
                    message.copyFrom(msg);
                    // Retries after the delay carried by the exception's getMillisToReschdule().
                    sendMessageDelayed(message, e.getMillisToReschdule());
                }
            } finally {
                // Runs on every path, including the retry path, so the indicator never stays stuck
                // on.
                if (listener != null && service != null) {
                    listener.setGroupLoadingIndicator(service.getType().getName(), false);
                }
                if (!service.isLocalService()) {
                    remoteGroupInProgress = null;
                }
                // Matches the acquire at the top of handleMessage.
                wakeLock.release();
            }
        }


    }


    /**
     * Observes changes in the content provider so that updated data can be fetched for groups that send observable
     * updates by the data services associated with them.  This is used to provide near-realtime updates for data
     * that is harvested locally rather than from a remote service.
     *
     */
    private class GroupContentObserver extends ContentObserver {

        // The minimum amount of time in milliseconds that must pass between updates for an app.
        public static final long UPDATE_MIN_TIME_MILLIS = 15000;
        // The maximum number of update attempts within the minimum window time.
        public static final long UPDATE_MAX_EXECS_IN_WINDOW = 2;

        /**
         * Starting at Long.MIN_VALUE makes windowStartTime + UPDATE_MIN_TIME_MILLIS a large
         * negative number without overflow, so the first change always opens a new window.
         */
        private long windowStartTime = Long.MIN_VALUE;
        /**
         * Counts the runs allowed after the one that opened the current window.
         */
        private int execsInWindow = 0;
        private UpdateHandler updateHandler;
        private DataService group;
        private GroupUpdateService service;

        private GroupContentObserver(DataService group, GroupUpdateService service, UpdateHandler updateHandler) {
            // Passing the handler to super makes onChange run on that update thread.
            // windowStartTime and execsInWindow are therefore only touched from one thread.
            super(updateHandler);
            this.updateHandler = updateHandler;
            this.group = group;
            this.service = service;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Self-change notifications are still delivered, but onChange ignores any with
            // selfChange true.
            return true;
        }

        /**
         * Run the update on the group that observes the content provider.
         *
         * This method can be called quite frequently.  To address this, it is coalesced so that updates are only
         * run up to UPDATE_MAX_EXECS_IN_WINDOW times per UPDATE_MIN_TIME_MILLIS time frame.
         */
        @Override
        public void onChange(boolean selfChange) {
            // Takes one of three paths. With no listener, the group is deferred into the set,
            // which holds each name once. Otherwise a rate window applies. For example: a change
            // at 0s opens the window and runs; changes at 1s and 2s run (the count goes to 1, then
            // 2); a change at 3s is skipped; a change at 16s opens a new window. A change at
            // exactly window start + 15000 ms matches neither branch and is skipped.
            final String dataTypeName = group.getType().getName();
            if (selfChange == false) {
                if (listener == null) {
                    Util.debug("SlideScreen.Service", "NOT RUNNING LOCAL UPDATE: Listener is null, so Activity is not in foreground, adding to list of groups to update when Activity resumes. (Currently in ContentObserver)");
                    synchronized (localGroupsNeedingUpdate) {
                        localGroupsNeedingUpdate.add(dataTypeName);
                    }
                } else {
                    Util.debug("SlideScreen.Service", "Group "+dataTypeName+" received notice of content provider update.");
                    long currTime = System.currentTimeMillis();
                    Util.debug("SlideScreen.Service", "Current: "+currTime+", Window Start: "+windowStartTime+", Exec Count: "+execsInWindow);
                    boolean canRunUpdate = false;
                    if (currTime > windowStartTime + UPDATE_MIN_TIME_MILLIS) {
                        // Reset the window
                        canRunUpdate = true;
                        execsInWindow = 0;
                        windowStartTime = currTime;
                    } else if (currTime < windowStartTime + UPDATE_MIN_TIME_MILLIS) {
                        if (execsInWindow < UPDATE_MAX_EXECS_IN_WINDOW) {
                            canRunUpdate = true;
                            execsInWindow++;
                        }
                    }
                    if (canRunUpdate) {
                        // Sent directly with what 0, so the hashCode check in
                        // scheduleUpdateForGroup does not coalesce these messages.
                        Message msg = Message.obtain(updateHandler, 0, 0, 0, dataTypeName);
                        updateHandler.sendMessage(msg);
                    } else {
                        Util.debug("SlideScreen.Service", "Group "+dataTypeName+" update requested too soon or too often, not running. Exec count in window = "+execsInWindow);
                    }
                }
            } else {
                Util.debug("SlideScreen.Service", "Group "+dataTypeName+" received self change provider update, not running update.");
            }

        }

    }

}
