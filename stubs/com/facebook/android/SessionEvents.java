// Stand-in for the sample helper of Facebook's old Android SDK (com.facebook.android.SessionEvents):
// tells the registered listeners about logins and logouts.
package com.facebook.android;

import java.util.ArrayList;

public class SessionEvents {

    public interface AuthListener {
        void onAuthSucceed();

        void onAuthFail(String error);
    }

    public interface LogoutListener {
        void onLogoutBegin();

        void onLogoutFinish();
    }

    private static final ArrayList<AuthListener> authListeners = new ArrayList<AuthListener>();
    private static final ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

    /**
     * Listeners can only be added here; the sample's SessionEvents also has methods to remove
     * them.
     */
    public static void addAuthListener(AuthListener listener) {
        authListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : new ArrayList<AuthListener>(authListeners)) {
            listener.onAuthFail(error);
        }
    }

    public static void onLogoutBegin() {
        for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners)) {
            listener.onLogoutBegin();
        }
    }

    public static void onLogoutFinish() {
        for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners)) {
            listener.onLogoutFinish();
        }
    }
}
