// Stand-in for the Android 1.x Google login service's blocking helper. No login service is
// present here: getAuthToken always throws GoogleLoginServiceNotFoundException.
package com.google.android.googlelogin;

import android.content.Context;

public class GoogleLoginServiceBlockingHelper {

    public static String getAuthToken(Context context, String account, String service)
            throws GoogleLoginServiceNotFoundException, AuthenticationException {
        throw new GoogleLoginServiceNotFoundException("No Google login service on this platform.");
    }

    public static class AuthenticationException extends Exception {
        public AuthenticationException(String message) {
            super(message);
        }
    }
}
