/*
 * Keeps one title-sorted adapter of launcher activities for the application grid. loadApplications
 * queries the package manager on a private loader thread, then builds the adapter and tells the
 * listener on the main thread. The add, remove and update methods later edit that adapter in place
 * and do nothing until it exists.
 */
package com.larvalabs.slidescreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.larvalabs.slidescreen.util.Util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The list of installed launcher activities behind the application grid.
 */
public class LauncherModel {

    /**
     * Called on the main thread once a load has finished, when getApplicationsAdapter already
     * returns the new adapter.
     */
    public interface Listener {
        void onApplicationsDoneLoading();
    }

    /**
     * The grid's adapter. Each item view carries its position as an Integer tag.
     */
    public static class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {

        public ApplicationsAdapter(Context context, List<ApplicationInfo> apps) {
            // Resource id 0 is never inflated, because getView builds its own TextView.
            super(context, 0, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is; only the text, icon and tag are reset, so the
            // styling set at creation carries over.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                view.setGravity(Gravity.CENTER_HORIZONTAL);
                view.setMaxLines(2);
                view.setEllipsize(TextUtils.TruncateAt.END);
            }
            ApplicationInfo app = getItem(position);
            view.setText(app.title);
            view.setCompoundDrawablesWithIntrinsicBounds(null, app.icon, null, null);
            // The position tag is valid only until the list changes, since adds, removes and sorts
            // shift positions.
            view.setTag(position);
            return view;
        }

        /**
         * Linear scan comparing explicit components; null when absent. addPackage uses it so an
         * activity already listed is not added twice.
         */
        public ApplicationInfo find(ComponentName component) {
            for (int i = 0; i < getCount(); i++) {
                ApplicationInfo app = getItem(i);
                if (app.intent.getComponent().equals(component)) {
                    return app;
                }
            }
            return null;
        }
    }

    /**
     * Locale-aware title order; the Collator is made once, when the class initializes, for the
     * default locale at that time.
     */
    private static final Comparator<ApplicationInfo> BY_TITLE = new Comparator<ApplicationInfo>() {
        private final Collator collator = Collator.getInstance();

        public int compare(ApplicationInfo a, ApplicationInfo b) {
            return collator.compare(a.title.toString(), b.title.toString());
        }
    };

    /**
     * Bound to the main looper, so the finished list is turned into an adapter on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first load and reused afterwards; its thread is not stopped here.
     */
    private Handler loaderHandler;
    private ApplicationsAdapter adapter;
    /**
     * Set when a load starts and cleared on the main thread when it ends, so overlapping calls are
     * ignored.
     */
    private boolean loading;
    private Listener listener;

    /**
     * Lists the applications on the loader thread, then (on the UI thread) makes the adapter and
     * tells the listener. Does nothing while a load runs, or when already loaded unless the locale
     * changed. isLaunching is not used.
     */
    public void loadApplications(boolean isLaunching, SlideScreen launcher, boolean localeChanged) {
        // Example: a second call made while a load runs returns at once, and a call after the
        // first load returns unless localeChanged, which reloads the labels.
        if (loading || (adapter != null && !localeChanged)) {
            return;
        }
        loading = true;
        // The application context is what the loader thread captures, so the pending work holds no
        // reference to the launcher activity.
        final Context context = launcher.getApplicationContext();
        if (loaderHandler == null) {
            HandlerThread loaderThread = new HandlerThread("ApplicationsLoader");
            loaderThread.start();
            loaderHandler = new Handler(loaderThread.getLooper());
        }
        loaderHandler.post(new Runnable() {
            public void run() {
                final List<ApplicationInfo> apps = queryApplications(context, null);
                Collections.sort(apps, BY_TITLE);
                Util.debug("HomeLoaders", "Loaded " + apps.size() + " applications.");
                uiHandler.post(new Runnable() {
                    public void run() {
                        // A new adapter object replaces the field's value; the previous adapter is
                        // left as it was.
                        adapter = new ApplicationsAdapter(context, apps);
                        loading = false;
                        if (listener != null) {
                            listener.onApplicationsDoneLoading();
                        }
                    }
                });
            }
        });
    }

    public ApplicationsAdapter getApplicationsAdapter() {
        return adapter;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addPackage(Context context, String packageName) {
        if (adapter == null) {
            return;
        }
        // Notification is paused so each add does not notify on its own; the final
        // notifyDataSetChanged refreshes once and turns automatic notification back on.
        adapter.setNotifyOnChange(false);
        for (ApplicationInfo app : queryApplications(context, packageName)) {
            if (adapter.find(app.intent.getComponent()) == null) {
                adapter.add(app);
            }
        }
        // Sorting after the adds puts newly added entries into title order.
        adapter.sort(BY_TITLE);
        adapter.notifyDataSetChanged();
    }

    public void removePackage(Context context, String packageName) {
        if (adapter == null) {
            return;
        }
        adapter.setNotifyOnChange(false);
        // The loop walks from the end, so removing an item does not shift the indexes still to be
        // visited.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            ApplicationInfo app = adapter.getItem(i);
            if (packageName.equals(app.intent.getComponent().getPackageName())) {
                adapter.remove(app);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Re-reads the package's activities, so changed labels and icons, and activities that came or
     * went, show.
     */
    public void updatePackage(Context context, String packageName) {
        // Order matters: addPackage skips components already present, so removing first is what
        // lets changed labels and icons replace the old entries.
        removePackage(context, packageName);
        addPackage(context, packageName);
    }

    public void syncPackage(Context context, String packageName) {
        updatePackage(context, packageName);
    }

    /**
     * The MAIN/LAUNCHER activities of one package, or of all when packageName is null.
     */
    private static List<ApplicationInfo> queryApplications(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        // Only MAIN/LAUNCHER activities are listed; setPackage limits the query to one package
        // when a name is given.
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (packageName != null) {
            mainIntent.setPackage(packageName);
        }
        List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (ResolveInfo info : infos) {
            ApplicationInfo app = new ApplicationInfo();
            app.title = info.loadLabel(pm);
            app.icon = info.loadIcon(pm);
            // Each activity gets a fresh explicit intent rather than the query intent, so each
            // entry launches exactly its own component.
            app.intent = new Intent(Intent.ACTION_MAIN);
            app.intent.addCategory(Intent.CATEGORY_LAUNCHER);
            app.intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            // NEW_TASK lets the intent start from a non-activity context, and RESET_TASK_IF_NEEDED
            // brings an already running task forward, reset as needed.
            app.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            apps.add(app);
        }
        return apps;
    }
}
