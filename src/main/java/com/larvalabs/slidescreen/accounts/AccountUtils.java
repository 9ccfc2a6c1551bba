/*
 * Static helpers over AccountManager: a probe for the API by class name, a lookup of Google
 * account names, and an asynchronous token request. The token request ends in one AccountListener
 * call on each of its paths. The helpers other than hasAccountSupport reference the accounts
 * classes directly.
 */
package com.larvalabs.slidescreen.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.larvalabs.slidescreen.util.Util;

/**
 * Google accounts and auth tokens through the platform's AccountManager (Android 2.0 and later).
 * Callers check hasAccountSupport() first; this class must not be used on older platforms.
 */
public class AccountUtils {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * True when the platform has android.accounts.AccountManager. Looked up by name so the
     * check itself runs on platforms without it.
     */
    public static boolean hasAccountSupport() {
        try {
            Class.forName("android.accounts.AccountManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The names of the device's Google accounts, possibly none.
     */
    public static String[] getGoogleAccounts(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        // Names are in the order AccountManager returns the accounts; the array is empty when the
        // device has none.
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    /**
     * Asks for the service's auth token of the first account of the type. The activity lets the
     * platform ask the user for permission when needed. The answer reaches the listener later,
     * on the UI thread: the account and token, or null when there is no account or it fails.
     */
    public static void getGoogleAccount(Activity activity, Context context, String accountType,
                                        final AccountListener listener, final String service) {
        AccountManager accountManager = AccountManager.get(context);
        // The accountType argument chooses the type; GOOGLE_ACCOUNT_TYPE is used only by
        // getGoogleAccounts.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length == 0) {
            Util.debug("No account of type " + accountType + " found.");
            // With no account the listener is called at once, on the caller's thread and before
            // this method returns, not later on the UI thread.
            listener.accountAuthenticated(null);
            return;
        }
        // Only the first account is asked for a token; when there are several, the others are
        // never tried.
        final Account account = accounts[0];
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            public void run(AccountManagerFuture<Bundle> future) {
                // Stays null when the result has no token or getResult throws (a cancelled
                // request, an authenticator failure or an I/O failure), so any failure reaches the
                // listener as null.
                AccountInfo accountInfo = null;
                try {
                    // The request is done when the callback runs, so this does not block.
                    String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    if (token != null) {
                        accountInfo = new AccountInfo(account.name, service, token);
                    }
                } catch (Exception e) {
                    Log.w("SlideScreen", "Couldn't get auth token for service " + service + ": " + e.getMessage());
                }
                listener.accountAuthenticated(accountInfo);
            }
        };
        // A null handler runs the callback on the main thread.
        accountManager.getAuthToken(account, service, null, activity, callback, null);
    }
}
