package com.larvalabs.slidescreen.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.larvalabs.slidescreen.Database;
import com.larvalabs.slidescreen.exception.NeedRescheduleException;
import com.larvalabs.slidescreen.info.InfoData;
import com.larvalabs.slidescreen.receiver.SystemAlarmReceiver;
import com.larvalabs.slidescreen.util.ConfirmCancelPreference;
import com.larvalabs.slidescreen.util.StackTraceUtil;
import com.larvalabs.slidescreen.util.SystemStatus;
import com.larvalabs.slidescreen.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Base class for one group of items. Subclasses fill the item list in updateItems(). Each group
 * gets its own repeating alarm and its own preference keys, both keyed by the type's class name.
 */
public abstract class DataService<T extends InfoData> {

    // Setting keys
    private static final String SETTING_UPDATE_FREQ = "updateFreq";
    private static final String KEY_LAST_ERROR = "LastError";

    public static enum UpdateFrequency {
        MIN2(1000L * 60L * 2L, "Every 2 Minutes"),
        MIN5(1000L * 60L * 5L, "Every 5 Minutes"),
        MIN15(1000L * 60L * 15L, "Every 15 Minutes"),
        MIN30(1000L * 60L * 30L, "Every 30 Minutes"),
        HOUR(1000L * 60L * 60L, "Every Hour"),
        HOUR2(1000L * 60L * 60L * 2L, "Every 2 Hours"),
        HOUR3(1000L * 60L * 60L * 3L, "Every 3 Hours"),
        HOUR12(1000L * 60L * 60L * 12L, "Every 12 Hours"),
        DAY(1000L * 60L * 60L * 24L, "Once a Day");


        private long updateMillis;
        private String description;

        UpdateFrequency(long updateMillis, String description) {
            this.updateMillis = updateMillis;
            this.description = description;
        }

        public long getUpdateMillis() {
            return updateMillis;
        }

        public String getDescription() {
            return description;
        }

        public static CharSequence[] getEntries() {
            ArrayList<CharSequence> entries  = new ArrayList<CharSequence>();
            for (UpdateFrequency updateFrequency : UpdateFrequency.values()) {
                entries.add(updateFrequency.getDescription());
            }
            return entries.toArray(new CharSequence[0]);
        }

        /**
         * These are millisecond strings in the same order as getEntries(), and ListPreference
         * pairs them by index. MIN2 gives "120000".
         */
        public static CharSequence[] getValues() {
            ArrayList<CharSequence> values  = new ArrayList<CharSequence>();
            for (UpdateFrequency updateFrequency : UpdateFrequency.values()) {
                values.add(new String("" + updateFrequency.getUpdateMillis()));
            }
            return values.toArray(new CharSequence[0]);
        }
    }

    private ArrayList<T> items = new ArrayList<T>();
    private Database database;
    private boolean replaceMode;
    private HashSet<String> itemsToDelete = new HashSet<String>();
    private HashSet<T> skipItems = new HashSet<T>();
    private Class<T> type;
    private Context context;
    private UpdateFrequency defaultUpdateFrequency;
    private boolean overwriteMode = false;
    private boolean localService = false;
    private boolean enabled = false;
    private long startupTime;
    private int totalFailedUpdatesRun;
    private int totalSuccessfulUpdatesRun;
    private long lastUpdateTime;
    private int maxItems;

    public DataService(Database database, boolean replaceMode, Class<T> type, Context context, UpdateFrequency defaultUpdateFrequency, boolean localService, int maxItems) {
        this.database = database;
        this.replaceMode = replaceMode;
        this.type = type;
        this.context = context;
        this.defaultUpdateFrequency = defaultUpdateFrequency;
        this.localService = localService;
        this.maxItems = maxItems;
        this.startupTime = System.currentTimeMillis();
    }

    public String[] getGoogleAccounts() {
        return database.getGoogleAccounts();
    }

    public String getGoogleToken(String serviceName) {
        return database.getGoogleToken(serviceName);
    }


    private static void scheduleAlarm(Context context, long frequencyMillis, long delayMillis, Intent intent) {
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MILLISECOND, (int)delayMillis);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means a reschedule replaces any existing alarm for this intent instead
        // of adding a second one.
        am.cancel(sender);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), frequencyMillis, sender);
    }

    private static void cancelAlarm(Context context, Intent intent) {
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public void setEnabled(boolean enabled) {
        // Only a change of state acts. Repeating setEnabled(true) does not reschedule. Because the
        // flag starts false, an initial setEnabled(false) cancels nothing.
        boolean changedSetting = enabled != this.enabled;
        this.enabled = enabled;
        if (enabled) {
            if (changedSetting) {
                scheduleUpdates(database, type, context);
            }
        } else {
            if (changedSetting) {
                cancelUpdates(type, context);
            }
        }

    }

    /**
     * This always cancels and reschedules, so a changed frequency preference takes effect.
     */
    public void rescheduleUpdateAlarms() {
        Util.debug("SlideScreen.Service", "Rescheduling alarms for service " + type.getName());
        cancelUpdates(type, context);
        scheduleUpdates(database, type, context);
    }


    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxItems() {
        return maxItems;
    }

    protected boolean isReplaceMode() {
        return replaceMode;
    }

    protected void setReplaceMode(boolean replaceMode) {
        this.replaceMode = replaceMode;
    }

    /**
     * Schedules regular updates - at what interval depends on the group.
     *
     * @param database DB instance.
     * @param groupClass Group class.
     * @param context Context.
     */
    private void scheduleUpdates(Database database, Class<T> groupClass, Context context) {
        UpdateFrequency groupUpdateFrequency = getUpdateFrequency();
        long nextScheduledUpdate = database.getLastRuntimeForType(groupClass) + groupUpdateFrequency.getUpdateMillis();
        long now = System.currentTimeMillis();
        // The alarm starts at whichever is later: one full interval after the last recorded run,
        // or ten seconds from now. With MIN5 and a last run 3 minutes ago, it starts in 120 s.
        // With a last run 20 minutes ago, it starts in 10 s.
        long nowPlusGrace = now + 1000 * 10; // Start no sooner than 10 seconds from now
        long alarmTime = Math.max(nowPlusGrace, nextScheduledUpdate);
        Intent intent = new Intent(context, SystemAlarmReceiver.class);
        intent.setAction("com.larvalabs.slidescreen.UPDATE");
        String groupClassName = groupClass.getName();
        // PendingIntent matching ignores extras, so the per-class data URI is what keeps each
        // group's alarm separate. Without it, every group would share, and replace, a single
        // alarm.
        intent.setData(Uri.parse("content://" + groupClassName));
        intent.putExtra("groupClass", groupClassName);
        Util.debug("Scheduling alarm for " + groupClassName + " to start " + (alarmTime - now) / 1000 + " seconds from now, and then repeat every " + groupUpdateFrequency.getUpdateMillis()/1000 + " seconds.");
        scheduleAlarm(context, groupUpdateFrequency.getUpdateMillis(), alarmTime - now, intent);
    }

    /**
     * This must build exactly the same action, component and data as scheduleUpdates, or the
     * cancel will not match the scheduled alarm.
     */
    private void cancelUpdates(Class<T> groupClass, Context context) {
        Intent intent = new Intent(context, SystemAlarmReceiver.class);
        intent.setAction("com.larvalabs.slidescreen.UPDATE");
        String groupClassName = groupClass.getName();
        intent.setData(Uri.parse("content://" + groupClassName));
        intent.putExtra("groupClass", groupClassName);
        cancelAlarm(context, intent);
    }

    public UpdateFrequency getUpdateFrequency() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Check user prefs
        String updateFreqSetting = preferences.getString(getUpdateFrequencyPreferenceKey(), null);
        // The preference holds milliseconds as a string. A value that matches no enum entry falls
        // through to the default, and a non-numeric value makes parseLong throw.
        if (updateFreqSetting != null) {
            Util.debug("SlideScreen.Service", getClass().getName() + " update frequency from settings: " + updateFreqSetting);
            long updateFreq = Long.parseLong(updateFreqSetting);
            for (UpdateFrequency updateFrequency : UpdateFrequency.values()) {
                if (updateFrequency.getUpdateMillis() == updateFreq) {
                    Util.debug("SlideScreen.Service", "Found update frequency for " + getClass().getName() + ": " + updateFrequency.getDescription());
                    return updateFrequency;
                }
            }
        }
        Util.debug("SlideScreen.Service", "Couldn't find update frequency in settings, using default.");

        // Didn't find the selected option
        return defaultUpdateFrequency;
    }

    public String getUpdateFrequencyPreferenceKey() {
        return getPreferenceKey(SETTING_UPDATE_FREQ);
    }

    public List<T> runUpdate() throws NeedRescheduleException {
        Util.debug("SlideScreen.Service", "THREAD: " + Thread.currentThread().getName());
        // Per-run state is reset here, so items, skips and deletions from an earlier run never
        // carry over.
        lastUpdateTime = System.currentTimeMillis();
        items.clear();
        skipItems.clear();
        itemsToDelete.clear();
        long startTime = System.currentTimeMillis();
        try {
            // updateItems runs on its own thread so the wait below can give up after 600 seconds.
            // A timeout or interrupt lands in the generic catch and counts as a failure. Either
            // way the thread is stopped and let go.
            FutureTask updateTask = new FutureTask(new Callable() {
                public Object call() throws Exception {
                    updateItems();
                    return null;  
                }
            });
            ExecutorService es = Executors.newSingleThreadExecutor();
            es.submit(updateTask);    //this is execution step of the thread

            try {
                updateTask.get(600, TimeUnit.SECONDS);
            } catch (ExecutionException ex) {
                //inner exception generated by the FutureTask if exception is thrown.
                Log.e("SlideScreen", "Exception returned as cause of failure from FutureTask: " + ex.getMessage(), ex);
                // A reschedule request reaches the caller as it is; any other cause is rewrapped
                // in a plain Exception and reaches the generic catch below.
                if (ex.getCause() instanceof NeedRescheduleException) {
                    throw (NeedRescheduleException) ex.getCause();
                }
                throw new Exception(ex.getCause());
            } finally {
                es.shutdownNow();
            }

            totalSuccessfulUpdatesRun++;
            Log.i("SlideScreen.Service", "Update for group " + getClass().getSimpleName() + " successful, now have " + items.size() + " items.");
            // A copy is returned because the next runUpdate may refill the list before the write.
            return new ArrayList<T>(items);
        } catch (NeedRescheduleException nre) {
            totalFailedUpdatesRun++;
            throw nre;
        } catch (Exception e) {
            totalFailedUpdatesRun++;
            setStatusInfo(KEY_LAST_ERROR, StackTraceUtil.getStackTrace(e));
            Log.e("SlideScreen.Service", "Unable to run update for group.", e);
        } finally {
            String statKey = getClass().getSimpleName();
            long duration = System.currentTimeMillis() - startTime;
            SystemStatus.setRuntime(statKey, duration);
            SimpleDateFormat sdf = new SimpleDateFormat();
            String systemStatus = "Started at " + sdf.format(new Date(startupTime)) + ". ";
            systemStatus += "Last update at " + sdf.format(new Date(lastUpdateTime)) + ". ";
            systemStatus += totalSuccessfulUpdatesRun + " successful updates run, " + totalFailedUpdatesRun + " total failed updates. ";
            // Integer minutes since startup divided by the total number of runs. For example, 90
            // minutes and 3 runs gives 30. Anything under a minute truncates to 0.
            long runTimeInMins = (lastUpdateTime - startupTime) / 1000 / 60;
            long totalUpdates = totalSuccessfulUpdatesRun + totalFailedUpdatesRun;
            long avgMinsBetweenRuns = runTimeInMins/totalUpdates;
            systemStatus += "Averaging an update every " + avgMinsBetweenRuns + " mins.";
            SystemStatus.setStatus(statKey, systemStatus);
        }
        return null;
    }

    protected abstract void updateItems() throws Exception;

    protected void setStatusInfo(String key, String value) {
        SystemStatus.setStatus(getClass().getSimpleName() + ":" + key, value);
    }

    /**
     * Update the database with these items.
     *
     * @param items
     * @return the result of the database update.
     */
    public boolean runDatabaseUpdate(List<T> items) {
        // The skip set is cleared after the write. The item list and the deletion set stay until
        // the next runUpdate clears them: this runs on the writer thread while that run may fill them.
        boolean result = database.updateData(items, itemsToDelete, skipItems, type, replaceMode);
        skipItems.clear();
        return result;
    }

    public void addItem(T data) {
        // Items with a null ID are logged and dropped. Only non-null IDs reach the database
        // update.
        if (data.id == null) {
            // Data must have a non null ID
            Log.e("SlideScreen.Service", "Rejecting data because ID was null.");
        } else {
            items.add(data);
        }
    }

    public void removeItem(String id) {
        itemsToDelete.add(id);
    }

    public HashSet<String> getItemsToDelete() {
        return itemsToDelete;
    }

    /**
     * Do not update or insert the data for this item.
     *
     * @param data The data to skip.
     */
    public void skipItem(T data) {
        skipItems.add(data);
    }

    public Context getContext() {
        return context;
    }

    public Class<T> getType() {
        return type;
    }

    public Uri getContentProviderUriToObserve() {
        return null;
    }

    public String getPreferencesGroupName() {
        return null;
    }

    public String getPreferencesGroupKey() {
        return null;
    }

    /**
     * This stays true until the first runUpdate has counted either a success or a failure.
     */
    public boolean isFirstUpdateRun() {
        return (totalFailedUpdatesRun + totalSuccessfulUpdatesRun) == 0;
    }

    public boolean isLocalService() {
        return localService;
    }

    public void setLocalService(boolean localService) {
        this.localService = localService;
    }

    /**
     * Set the read status of the items in the argument to read.
     *
     * @param items The items to make read on the service, for instance, unread emails, messages, etc.
     * @return true if the items were updated.
     */
    public boolean markReadOnService(List<T> items) {
        return false;
    }

    /**
     * Does data with this ID already exist in our database?
     *
     * @param id The item's id.
     * @return true if there is an existing record with this ID.
     */
    public boolean exists(String id) {
        return database.hasData(id, type);
    }

    /**
     * Builds a preference screen for preferences specific to this group.
     *
     * @return The preference screen, if any.
     */
    public final PreferenceScreen getPreferences(PreferenceManager preferenceManager, Context context) {
        PreferenceScreen prefsGroup = null;
        String prefsGroupName = getPreferencesGroupName();
        String prefsGroupKey = getPreferencesGroupKey();
        // A screen is built only when a subclass supplies both a name and a key. Otherwise this
        // returns null.
        if (prefsGroupName != null && prefsGroupKey != null) {
            final SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();
            prefsGroup = preferenceManager.createPreferenceScreen(context);
            prefsGroup.setKey(prefsGroupKey);
            prefsGroup.setTitle(prefsGroupName);
            prefsGroup.setSummary("Set " + prefsGroupName + " preferences");

            final String reloadKey = getPreferenceKey("reloadGroup");
            ConfirmCancelPreference confirmCancelPreference = new ConfirmCancelPreference(context, null, "Reload Group", "This will load any new items for this group.")  {
                @Override
                protected void onDialogClosed(boolean positiveResult) {
                    if (positiveResult) {
                        Util.debug("Group reload requested.");
                        // Confirming flips the flag under "<class>_reloadGroup", since only a
                        // changed value reaches the service's listener. Nothing is reloaded here.
                        sharedPreferences.edit().putBoolean(reloadKey, !sharedPreferences.getBoolean(reloadKey, false)).commit();
                        Toast.makeText(getContext(), "Reload scheduled.", 1000).show();
                    }
                }
            };
            confirmCancelPreference.setKey(reloadKey);
            confirmCancelPreference.setTitle("Reload Group");
            confirmCancelPreference.setSummary("Load any new items for this group.");
            prefsGroup.addPreference(confirmCancelPreference);

            // The frequency list appears only for services that are not local.
            if (! localService) {
                ListPreference updateList=new ListPreference(context);
                updateList.setTitle("Update Frequency");
                updateList.setSummary("Set how often to update this group.");
                updateList.setEntries(UpdateFrequency.getEntries());
                updateList.setEntryValues(UpdateFrequency.getValues());
                updateList.setKey(getUpdateFrequencyPreferenceKey());
                // The default uses the same millisecond string format as getValues(), so it
                // matches one entry.
                updateList.setDefaultValue("" + defaultUpdateFrequency.getUpdateMillis());
                prefsGroup.addPreference(updateList);
            }
            addCustomPreferences(prefsGroup, preferenceManager, context);
        }
        return prefsGroup;
    }

    /**
     * Keys are scoped by the item type. For CallService this gives
     * "com.larvalabs.slidescreen.info.CallInfo_updateFreq".
     */
    public String getPreferenceKey(String settingName) {
        return type.getName() + "_" + settingName;
    }

    /**
     * Add your own preference items to the preferences for this group by overriding this method.
     *
     * @param preferenceScreen The preference screen to add the items to.
     * @param preferenceManager The preference manager that can be used to create new preference items.
     * @param context The context.
     */
    public void addCustomPreferences(PreferenceScreen preferenceScreen, PreferenceManager preferenceManager,
                                     Context context) {
    }

}
