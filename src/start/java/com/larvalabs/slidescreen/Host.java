/*
 * Assembles the app under Robolectric in the order the device would. It builds and binds
 * GroupUpdateService, resets the static launcher model, sets up SlideScreen from a HOME intent,
 * then feeds the service its started intents and fires its alarms. deliverStartedIntents,
 * fireAlarms and settle can be called again after later actions to push work through, and each
 * ends by idling loopers so posted UI work runs. groups and group search the live view tree for
 * GroupView instances. startHome must run first, because the other methods use the service and
 * controller it sets.
 */
package com.larvalabs.slidescreen;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.larvalabs.slidescreen.ui.GroupView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.WebServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program joined as the device joins it, under Robolectric: GroupUpdateService created and
 * bound, SlideScreen created and resumed from the HOME intent, the intents the service is started
 * with and its alarms delivered, the update threads let run. Used by Start and by the tests.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public GroupUpdateService service;
    public ActivityController<SlideScreen> controller;
    /**
     * Incremented before each onStart call, so the first start id passed is 1.
     */
    private int startId;

    public SlideScreen startHome() {
        // The platform reports no lost connection on unbindService; Robolectric does unless told.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // An address set before startHome, as Start sets one, is kept. A local web server is
        // started only when none is set.
        if (System.getProperty("slidescreen.web") == null) {
            // The web services answer from an empty folder: no run reaches a real address.
            try {
                System.setProperty("slidescreen.web", new WebServer(Files.createTempDirectory("web").toFile()).start());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        service = Robolectric.buildService(GroupUpdateService.class).create().get();
        // Bind requests for this service component receive this instance's binder, so the activity
        // talks to the same service object that the host drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GroupUpdateService.class), service.onBind(null));
        // A new process starts with an empty application model, which SlideScreen keeps static.
        ReflectionHelpers.setStaticField(SlideScreen.class, "lModel", new LauncherModel());
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // setup takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(SlideScreen.class, home).setup();
        deliverStartedIntents();
        fireAlarms();
        return controller.get();
    }

    public void deliverStartedIntents() {
        // Drains the queue: each getNextStartedService call removes one recorded intent, until it
        // returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records bindService as a start too: that intent carries no action.
            if (intent.getAction() != null) {
                service.onStart(intent, ++startId);
            }
        }
        settle();
    }

    /** Fires every scheduled alarm once, as if each were due. */
    public void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Iterates over a copy, so alarms scheduled while firing do not change the list being
        // walked. They wait for the next call.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Any service intents started by the fired alarms are handed to onStart by this call.
        deliverStartedIntents();
    }

    /** Lets the update and writer threads finish, then runs what they posted to the UI thread. */
    public void settle() {
        // Four rounds let work pass between threads, since idling one looper may post to another
        // that was already visited in the same round.
        for (int round = 0; round < 4; round++) {
            for (Looper looper : new ArrayList<Looper>(ShadowLooper.getAllLoopers())) {
                // Loopers whose threads have ended are skipped.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    public List<GroupView> groups() {
        List<GroupView> groups = new ArrayList<GroupView>();
        collectGroups(controller.get().getWindow().getDecorView(), groups);
        return groups;
    }

    public GroupView group(String name) {
        for (GroupView group : groups()) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        // Returns null when no group has that name. When names repeat, the first in layout order
        // wins.
        return null;
    }

    private static void collectGroups(View view, List<GroupView> groups) {
        // Recursion stops at a GroupView. Other ViewGroups are walked child by child, so the list
        // follows layout order.
        if (view instanceof GroupView) {
            groups.add((GroupView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectGroups(((ViewGroup) view).getChildAt(i), groups);
            }
        }
    }
}
